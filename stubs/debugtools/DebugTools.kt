// Stand-in for the framework's debug tools, which are not rebuilt here: it only keeps the context it was given.
package debugtools

import android.content.Context

object DebugTools {
    var context: Context? = null
        private set

    fun install(context: Context) {
        this.context = context
    }
}
