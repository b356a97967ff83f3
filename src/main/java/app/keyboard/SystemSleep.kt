package app.keyboard

import android.os.SystemClock

internal object SystemSleep {
  /**
   * Blocking millisecond sleep that ignores thread interrupts, used between send retries.
   */
  val sleeper: (Long) -> Unit = { SystemClock.sleep(it) }
}
