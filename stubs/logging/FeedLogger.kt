// Replacement for the framework's logging module, which can't be had here: writes to android.util.Log.
package logging

import android.util.Log

object FeedLogger {
    private fun tag(source: Any) = source.javaClass.simpleName

    fun log(source: Any, msg: String) { Log.d(tag(source), msg) }
    fun logError(source: Any, e: Throwable, msg: String) { Log.e(tag(source), msg, e) }
    fun info(source: Any, name: String, msg: String) { Log.i(tag(source), "$name: $msg") }
    fun debug(source: Any, name: String, msg: String) { Log.d(tag(source), "$name: $msg") }
    fun error(source: Any, msg: String) { Log.e(tag(source), msg) }
    fun exception(source: Any, ex: Throwable, vararg msg: String) { Log.e(tag(source), msg.joinToString(" "), ex) }
}
