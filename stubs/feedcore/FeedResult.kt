// Replacement for the feed core module's FeedResult, which can't be had here.
package feedcore

import java.io.InputStream

/** The outcome of one load: its stream, status code and response headers. */
class FeedResult(var success: Boolean? = null, val URLException: Throwable? = null) {
    var stream: InputStream? = null
    var statusCode: Int? = null
    var headers: Map<String, List<String>>? = null
}
