// Replacement for the feed core module's FeedHandler, which can't be had here.
package feedcore

/** Parses a loaded feed and keeps its cache headers, keyed by the hashed service key. */
interface FeedHandler<T> {
    fun onParseData(result: FeedResult, handlerResult: HandlerResult<T>)
    fun getEtagFor(md5Url: String): String?
    fun getModifiedDateFor(md5Url: String): String?
    fun setEtagFor(md5Url: String, eTag: String)
    fun setLastModifiedFor(md5Url: String, httpLastModified: String)
}
