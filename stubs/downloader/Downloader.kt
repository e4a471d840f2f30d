// Replacement for the downloader module's engine, which can't be had here: a binder that queues
// requests and fetches each one's URL into its file on a background thread.
package downloader

import android.app.Service
import android.content.Context
import android.os.Binder
import android.util.Log
import java.io.File
import java.net.URL
import kotlin.concurrent.thread

object Downloader : Binder() {
    var context: Context? = null
        private set
    var service: Service? = null
        private set
    private val queue = LinkedHashMap<Int, Pair<String, File>>()

    fun init(context: Context) {
        this.context = context
    }

    fun attachService(service: Service) {
        this.service = service
    }

    /** Queues a request; a client that bound the service calls it through the binder it got. */
    fun enqueue(id: Int, url: String, file: File) = synchronized(queue) { queue[id] = url to file }

    fun cancelDownload(id: Int) = synchronized(queue) { queue.remove(id) }

    fun startDownload() {
        val requests = synchronized(queue) { queue.values.toList().also { queue.clear() } }
        thread(name = "Downloader") {
            for ((url, file) in requests) {
                try {
                    URL(url).openStream().use { input -> file.outputStream().use { input.copyTo(it) } }
                } catch (e: Exception) {
                    Log.e("Downloader", "Download of $url failed", e)
                }
            }
        }
    }
}
