package calling

import android.os.Build

/** Whether Telecom can ring calls through a self-managed phone account. */
object PhoneAccountSupport {
  /** Self-managed accounts exist from API 26. */
  fun isSupported(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
}
