// Replacement for the feed core module's FeedProvider, which can't be had here: loads a feed's URL
// over HTTP with conditional requests and keeps the last copy in a cache file.
package feedcore

import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import util.md5

class ServiceInfo(val serviceName: String, val index: Int)

class FeedProvider<T>(val name: String, val serviceInfo: ServiceInfo, val url: String, val cacheFile: File) {

    /** Blocking GET of [url]; the cache headers are read from and stored through [handler]. */
    fun loadFromNetwork(handler: FeedHandler<*>): FeedResult {
        val key = (serviceInfo.serviceName + serviceInfo.index).md5()
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            handler.getEtagFor(key)?.let { connection.setRequestProperty("If-None-Match", it) }
            handler.getModifiedDateFor(key)?.let { connection.setRequestProperty("If-Modified-Since", it) }
            val result = FeedResult(success = false)
            val status = connection.responseCode
            result.statusCode = status
            result.headers = connection.headerFields
            if (status in 200..299) {
                connection.inputStream.use { input -> cacheFile.outputStream().use { input.copyTo(it) } }
                connection.getHeaderField("ETag")?.let { handler.setEtagFor(key, it) }
                connection.getHeaderField("Last-Modified")?.let { handler.setLastModifiedFor(key, it) }
                result.stream = cacheFile.inputStream()
                result.success = true
            } else if (status == HttpURLConnection.HTTP_NOT_MODIFIED) {
                result.stream = loadFromDisk()
                result.success = true
            }
            return result
        } finally {
            connection.disconnect()
        }
    }

    fun loadFromDisk(): InputStream? = if (cacheFile.exists()) cacheFile.inputStream() else null
}
