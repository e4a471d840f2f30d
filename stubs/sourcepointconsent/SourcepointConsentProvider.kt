// Stand-in for the Sourcepoint consent SDK's provider, which is not rebuilt here: it only keeps the context it was given.
package sourcepointconsent

import android.content.Context

object SourcepointConsentProvider {
    var context: Context? = null
        private set

    fun init(context: Context) {
        this.context = context
    }
}
