/*
 * Runs text feeds against the test server and checks the Feed behaviour built on FeedProvider. The
 * tests cover stored ETag and Last-Modified headers, conditional requests, headers seeded from a
 * bundled copy, retry counts, the strategies that read the cached file, parse failures and
 * periodic refresh. Results come from startFeedSync's return value or from a subscription opened
 * before the load starts.
 */
package com.renvolia.framework.feed

import android.content.Context
import com.renvolia.framework.TestServer
import com.renvolia.framework.TextFeed
import com.renvolia.framework.base.resource.AIMBundledResourceDescriptor
import com.renvolia.framework.provider
import com.renvolia.framework.reply
import feedcore.FeedConfig
import feedcore.LoadStrategy
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import util.md5

@RunWith(RobolectricTestRunner::class)
class FeedTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = TestServer()
    /**
     * The same MD5 of service name plus index that FeedProvider uses as its key, taken of news0
     * because provider() names its service news.
     */
    private val key = "news0".md5()
    private val etag = "\"v1\""
    private val date = "Tue, 01 Dec 2026 10:00:00 GMT"

    private fun feed(path: String = "/feed", config: (String) -> FeedConfig = { FeedConfig(provider(server.url(it))) }) =
        TextFeed(config(path)) { it }

    @Before
    fun init() = Feed.init(app)

    @After
    fun close() = server.close()

    @Test
    fun networkLoadStoresCacheHeadersAndRevalidates() {
        server.handler = {
            if (it.requestHeaders.getFirst("If-None-Match") == etag) it.reply(304)
            else it.reply(200, "hello", "ETag" to etag, "Last-Modified" to date)
        }
        val feed = feed()

        // runBlocking returns only once every coroutine started in its scope has finished, so the
        // load is complete here.
        val first = runBlocking { feed.startFeedSync(this) }!!
        assertEquals(listOf("hello", true, 200), listOf(first.data, first.success, first.statusCode))
        assertEquals(etag, app.getSharedPreferences("eTags", Context.MODE_PRIVATE).getString(key, null))
        assertEquals(date, app.getSharedPreferences("ModifiedDates", Context.MODE_PRIVATE).getString(key, null))

        // The second request carries the stored ETag, so the server answers 304 and the data comes
        // from the cache file FeedProvider wrote on the first load.
        val second = runBlocking { feed.startFeedSync(this) }!!
        assertEquals(date, server.requests[1].requestHeaders.getFirst("If-Modified-Since"))
        assertEquals(listOf("hello", true, 304), listOf(second.data, second.success, second.statusCode))
    }

    @Test
    fun bundledHeadersSeedOnlyWhatIsNotStored() {
        server.handler = { it.reply(200, "body") }
        // The stored ETag must win over the bundled one, while the bundled Last-Modified fills the
        // gap left because no date is stored.
        val feed = feed { FeedConfig(provider(server.url(it)), bundledResource = AIMBundledResourceDescriptor("\"bundled\"", date)) }
        feed.setEtagFor(key, etag)

        runBlocking { feed.startFeedSync(this) }

        val headers = server.requests[0].requestHeaders
        assertEquals(etag, headers.getFirst("If-None-Match"))
        assertEquals(date, headers.getFirst("If-Modified-Since"))
    }

    @Test
    fun serverErrorsAreRetriedAndClientErrorsAreNot() {
        server.handler = { it.reply(if (it.requestURI.path == "/missing") 404 else 500) }
        val retrying = { path: String -> FeedConfig(provider(server.url(path)), maxLoadErrors = 2) }

        val failed = runBlocking { feed("/error", retrying).startFeedSync(this) }!!
        // maxLoadErrors 2 means one load and two retries: three requests, still failing with 500.
        assertEquals(listOf(false, 500, 3), listOf(failed.success, failed.statusCode, server.requests.size))

        val missing = runBlocking { feed("/missing", retrying).startFeedSync(this) }!!
        // The count rises from 3 to 4, so a 404 is tried once only.
        assertEquals(listOf(404, 4), listOf(missing.statusCode, server.requests.size))
    }

    @Test
    fun strategiesReadTheCachedCopy() {
        server.handler = { it.reply(500) }
        File(app.cacheDir, "news").writeText("disk")
        val strategy = { loadStrategy: LoadStrategy -> feed { FeedConfig(provider(server.url(it)), loadStrategy) } }

        val fallback = runBlocking { strategy(LoadStrategy.NETWORK_FALLBACK_TO_DISK).startFeedSync(this) }!!
        // The data comes from disk and success is true, yet the status code of the failed request
        // is kept.
        assertEquals(listOf("disk", true, 500), listOf(fallback.data, fallback.success, fallback.statusCode))

        val diskOnly = runBlocking { strategy(LoadStrategy.DISK_ONLY).startFeedSync(this) }!!
        // The count is still one, from the fallback load, so DISK_ONLY did not ask the server.
        assertEquals(listOf("disk", true, 1), listOf(diskOnly.data, diskOnly.success, server.requests.size))

        // A server that is closed at once leaves a URL with nothing listening, so the network load
        // fails to connect.
        val offline = TestServer().use { it.url("/feed") }
        val diskThenOffline = TextFeed(FeedConfig(provider(offline), LoadStrategy.DISK_THEN_NETWORK)) { it }
        runBlocking {
            // The subscription is opened before the load starts because a broadcast subscription
            // only receives what is sent after it opens.
            val results = diskThenOffline.openSubscription()
            launch { diskThenOffline.startFeedSync(this) }
            results.receive()
            val afterNetwork = results.receive()
            // After the failed network load, the second result still holds the disk copy and no
            // parse exception.
            assertEquals(listOf("disk", null), listOf(afterNetwork.data, afterNetwork.parseException))
            results.cancel()
        }

        server.handler = { Thread.sleep(500); it.reply(200, "net") }
        val diskThenNetwork = strategy(LoadStrategy.DISK_THEN_NETWORK)
        runBlocking {
            val results = diskThenNetwork.openSubscription()
            diskThenNetwork.startFeedSync(this)
            assertEquals("disk", results.receive().data)
            assertEquals("net", results.receive().data)
            results.cancel()
        }
    }

    @Test
    fun parseErrorFailsTheResult() {
        server.handler = { it.reply(200, "not a number") }

        val result = runBlocking { TextFeed(FeedConfig(provider(server.url("/feed")))) { it.toInt() }.startFeedSync(this) }!!

        assertEquals(false, result.success)
        // toInt on the body throws NumberFormatException, which must end up in the result rather
        // than escape the load.
        assertTrue(result.parseException is NumberFormatException)
    }

    @Test
    fun asyncFeedRefreshesUntilStoppedAndStartsAgain() {
        server.handler = { it.reply(200, "tick") }
        val feed = feed { FeedConfig(provider(server.url(it)), refreshInterval = 100) }

        runBlocking {
            val results = feed.startFeedAsync(this).openSubscription()
            assertEquals("tick", results.receive().data)
            // Two results from one start show the 100 ms refresh loading again.
            assertEquals("tick", results.receive().data)
            feed.stopFeed()
            results.cancel()
            assertFalse(feed.isRunning)
            // Stopping also resets the shared result, so its data is null again.
            assertNull(feed.handlerResult.data)
            val loads = server.requests.size
            // Four refresh intervals with no new request show that the loop stopped.
            delay(400)
            assertEquals(loads, server.requests.size)

            val again = feed.startFeedAsync(this).openSubscription()
            assertEquals("tick", again.receive().data)
            feed.stopFeed()
            again.cancel()
        }
    }
}
