// Stand-in for the Didomi consent SDK's provider, which is not rebuilt here: it only keeps the context it was given.
package didomiconsent

import android.content.Context

object DidomiConsentProvider {
    var context: Context? = null
        private set

    fun init(context: Context) {
        this.context = context
    }
}
