/*
 * Drives DownloadService through Robolectric service controllers. Binding gives the Downloader
 * binder, requests are queued through it, and START_DOWNLOAD or CANCEL_DOWNLOAD intents arrive as
 * start commands. The server answers each path with text naming that path, so a file holding its
 * own path proves it got its own response.
 */
package com.renvolia.framework.download

import android.content.Intent
import com.renvolia.framework.TestServer
import com.renvolia.framework.awaitUntil
import com.renvolia.framework.reply
import downloader.Downloader
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DownloadServiceTest {
    private val server = TestServer { it.reply(200, "bytes of ${it.requestURI.path}") }
    /**
     * Action names are the service's class name, then .action., then the action, as in start
     * below.
     */
    private val action = "${DownloadService::class.java.name}.action."
    private val start = Intent(action + "START_DOWNLOAD")

    private fun service() = Robolectric.buildService(DownloadService::class.java).create()
    private fun file(name: String) = File(RuntimeEnvironment.getApplication().filesDir, name)
    private fun enqueue(downloader: Downloader, vararg ids: Int) =
        ids.forEach { downloader.enqueue(it, server.url("/$it"), file("$it")) }
    private fun awaitFiles(vararg ids: Int) = awaitUntil { ids.all { file("$it").exists() && file("$it").readText() == "bytes of /$it" } }

    @After
    fun close() = server.close()

    @Test
    fun bindReturnsDownloaderWithServiceAttached() {
        val controller = service()

        assertSame(Downloader, controller.get().onBind(Intent()))
        assertSame(controller.get(), Downloader.service)
    }

    @Test
    fun startDownloadsEveryQueuedRequestOnlyOnceBound() {
        val bound = service()
        enqueue(bound.get().onBind(Intent()) as Downloader, 1, 2)

        // A second instance that was never bound gets START_DOWNLOAD first; no request may reach
        // the server within 300 ms.
        service().withIntent(start).startCommand(0, 1)
        Thread.sleep(300)
        assertTrue(server.requests.isEmpty())

        bound.withIntent(start).startCommand(0, 1)
        awaitFiles(1, 2)
    }

    @Test
    fun cancelDropsTheRequestWithItsId() {
        val bound = service()
        enqueue(bound.get().onBind(Intent()) as Downloader, 0, 1, 2)

        bound.withIntent(Intent(action + "CANCEL_DOWNLOAD").putExtra("request_id", 1)).startCommand(0, 1)
        // A cancel without request_id must drop none of the others, since request 0 is still
        // fetched.
        bound.withIntent(Intent(action + "CANCEL_DOWNLOAD")).startCommand(0, 2)
        bound.withIntent(start).startCommand(0, 3)

        awaitFiles(0, 2)
        // Requests arrive in enqueue order because the Downloader keeps them in a LinkedHashMap
        // and fetches them one by one on a single thread.
        assertEquals(listOf("/0", "/2"), server.requests.map { it.requestURI.path })
    }
}
