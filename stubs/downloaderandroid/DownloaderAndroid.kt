// Stand-in for the downloader module's Android part, which is not rebuilt here: it only keeps the context it was given.
package downloaderandroid

import android.content.Context

object DownloaderAndroid {
    var context: Context? = null
        private set

    fun init(context: Context) {
        this.context = context
    }
}
