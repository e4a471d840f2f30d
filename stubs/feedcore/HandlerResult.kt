// Replacement for the feed core module's HandlerResult, which can't be had here.
package feedcore

/** What a feed hands its subscribers: the parsed data and how the load and parse went. */
class HandlerResult<T> {
    var data: T? = null
    var success: Boolean? = null
    var parseException: Exception? = null
    var statusCode: Int? = null
    var URLException: Throwable? = null
    var headers: Map<String, List<String>>? = null

    fun reset() {
        data = null
        success = null
        parseException = null
        statusCode = null
        URLException = null
        headers = null
    }

    fun value(): T? = data
}
