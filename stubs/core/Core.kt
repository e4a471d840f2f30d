// Stand-in for the framework's core module, which is not rebuilt here: it only keeps the context it was given.
package core

import android.content.Context

object Core {
    var context: Context? = null
        private set

    fun init(context: Context) {
        this.context = context
    }
}
