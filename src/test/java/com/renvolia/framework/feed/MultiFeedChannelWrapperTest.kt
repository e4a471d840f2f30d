/*
 * Checks MultiFeedChannelWrapper over two feeds. A subscriber gets each result sent, the wrapper
 * tracks the results in the map it was given, and close and dispose end delivery and clear that
 * map.
 */
package com.renvolia.framework.feed

import com.renvolia.framework.TestServer
import com.renvolia.framework.TextFeed
import com.renvolia.framework.provider
import com.renvolia.framework.reply
import feedcore.FeedConfig
import feedcore.HandlerResult
import kotlinx.coroutines.channels.BroadcastChannel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MultiFeedChannelWrapperTest {
    /**
     * The server reads this on its own thread at each request, so changing it changes the next
     * /flag load.
     */
    private var flag = "true"
    private val server = TestServer { it.reply(200, if (it.requestURI.path == "/flag") flag else "news") }

    @After
    fun close() = server.close()

    @Test
    fun wrapperTracksResultsOfSeveralFeeds() = runBlocking {
        Feed.init(RuntimeEnvironment.getApplication())
        val news = TextFeed(FeedConfig(provider(server.url("/news"), "news"))) { it }
        val flagFeed = TextFeed(FeedConfig(provider(server.url("/flag"), "flag"))) { it.toBoolean() }
        val results = hashMapOf<Feed<*>, HandlerResult<*>?>(news to news.handlerResult, flagFeed to flagFeed.handlerResult)
        val wrapper = MultiFeedChannelWrapper(BroadcastChannel(2), results)
        val received = mutableListOf<HandlerResult<*>>()
        val subscriber = launch { wrapper.openSubscription { received += it } }
        // runBlocking runs on one thread, so yield lets the subscriber start before anything is
        // sent.
        yield()
        assertFalse(wrapper.allFeedsLoaded())

        wrapper.send(news.startFeedSync(this)!!)
        yield()
        assertFalse(wrapper.isComplete)
        wrapper.send(flagFeed.startFeedSync(this)!!)
        yield()
        // HandlerResult has no equals of its own, so this compares identity: the subscriber got
        // the very objects startFeedSync returned.
        assertEquals(listOf(news.handlerResult, flagFeed.handlerResult), received)
        assertTrue(wrapper.isComplete && wrapper.allFeedsLoaded() && wrapper.allFeedsTrue())

        flag = "false"
        flagFeed.startFeedSync(this)
        // No send follows the reload, so the wrapper must read the HandlerResult that the feed
        // updated in place.
        assertFalse(wrapper.allFeedsTrue())

        wrapper.close()
        wrapper.send(news.handlerResult)
        yield()
        // After close a send reaches no one, and the list still holds two results.
        assertEquals(2, received.size)
        wrapper.dispose()
        assertTrue(results.isEmpty())
        subscriber.cancel()
    }
}
