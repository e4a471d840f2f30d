// Replacement for the framework's debug log module, which can't be had here: writes to android.util.Log.
package debuglog

import android.util.Log

object DebugLogger {
    fun log(msg: String, e: Throwable) { Log.e("DebugLogger", msg, e) }
}
