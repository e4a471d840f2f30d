// Stand-in for the consent module's manager, which is not rebuilt here: it only keeps the context it was given.
package consent

import android.content.Context

object ConsentManager {
    var context: Context? = null
        private set

    fun init(context: Context) {
        this.context = context
    }
}
