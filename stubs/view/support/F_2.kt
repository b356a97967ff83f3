// Stands in for the shrunk library class view.support.F_2 (an accessibility-aware view helper):
// only the members AttachStateListener reads.
package view.support

import android.view.View
import android.view.accessibility.AccessibilityManager

/**
 * Holds the accessibility manager [g] with its state listener [i_2] and touch-exploration
 * listener [j], the view [l] it posts to, and the callback [K] it posts.
 */
class F_2(
    val g: AccessibilityManager,
    val i_2: AccessibilityManager.AccessibilityStateChangeListener,
    val j: AccessibilityManager.TouchExplorationStateChangeListener,
    val l: View,
    val K: Runnable
)
