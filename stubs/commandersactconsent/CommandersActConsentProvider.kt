// Stand-in for the Commanders Act consent SDK's provider, which is not rebuilt here: it only keeps the context it was given.
package commandersactconsent

import android.content.Context

object CommandersActConsentProvider {
    var context: Context? = null
        private set

    fun init(context: Context) {
        this.context = context
    }
}
