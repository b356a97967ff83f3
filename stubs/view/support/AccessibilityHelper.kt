// Stands in for a library's accessibility-aware view helper, which AttachStateListener names by a
// shrunk name: only the members AttachStateListener reads.
package view.support

import android.view.View
import android.view.accessibility.AccessibilityManager

/**
 * Holds the accessibility manager with its state and touch-exploration listeners, the view it posts
 * to, and the callback it posts.
 */
class AccessibilityHelper(
    val accessibilityManager: AccessibilityManager,
    val enabledStateListener: AccessibilityManager.AccessibilityStateChangeListener,
    val touchExplorationStateListener: AccessibilityManager.TouchExplorationStateChangeListener,
    val view: View,
    val callback: Runnable
)
