/*
 * Shared helpers for the Robolectric tests: a loopback HTTP server that records and answers each
 * request, a reply writer, a text feed, a provider factory and a polling wait. Tests chain them as
 * provider(server.url(path)) into a FeedConfig into a TextFeed.
 */
package com.renvolia.framework

import com.renvolia.framework.feed.Feed
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import feedcore.FeedConfig
import feedcore.FeedProvider
import feedcore.FeedResult
import feedcore.HandlerResult
import feedcore.ServiceInfo
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment

/** HTTP server on 127.0.0.1 for the tests; [handler] answers each request, which is recorded. */
class TestServer(var handler: (HttpExchange) -> Unit = {}) : AutoCloseable {
    // Appended on the server's handler thread and read on the test thread, hence a copy-on-write
    // list.
    val requests = CopyOnWriteArrayList<HttpExchange>()
    // Port 0 asks for a free port, which url() reads back.
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            requests += exchange
            // use closes the exchange after the handler returns, which ends the response.
            exchange.use(handler)
        }
        start()
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    override fun close() = server.stop(0)
}

fun HttpExchange.reply(status: Int, body: String = "", vararg headers: Pair<String, String>) {
    headers.forEach { (name, value) -> responseHeaders.add(name, value) }
    val bytes = body.toByteArray()
    // -1 tells the server that no body follows, so reply(304) sends none; "hello" gives a length
    // of 5.
    sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    responseBody.write(bytes)
}

/** A feed as an app writes one: parses the loaded text with [parse]. */
class TextFeed<T>(config: FeedConfig, private val parse: (String) -> T) : Feed<T>(config) {
    override fun onParseData(result: FeedResult, handlerResult: HandlerResult<T>) {
        handlerResult.data = parse(result.stream!!.reader().use { it.readText() })
    }
}

/** A provider for [url] with service key `name + 0`, caching in the app's cache dir. */
fun provider(url: String, name: String = "news") =
    FeedProvider<Any>(name, ServiceInfo(name, 0), url, File(RuntimeEnvironment.getApplication().cacheDir, name))

fun awaitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (!condition()) {
        if (System.currentTimeMillis() > end) fail("condition not met in 5 s")
        Thread.sleep(20)
    }
}
