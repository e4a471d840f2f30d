/*
 * Starts the library's content providers under Robolectric and checks what startup leaves behind.
 * The androidx-startup provider must hand this application to every module's init and make the
 * feed layer's preferences writable. The debug init provider must install DebugTools and serve
 * files from the app's data dir read-only, refusing any path that resolves outside it.
 */
package com.renvolia.framework

import android.content.Context
import android.net.Uri
import commandersactconsent.CommandersActConsentProvider
import consent.ConsentManager
import core.Core
import debugtools.DebugTools
import didomiconsent.DidomiConsentProvider
import downloader.Downloader
import downloaderandroid.DownloaderAndroid
import feedcore.FeedConfig
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import sourcepointconsent.SourcepointConsentProvider

/** Boots the library from its manifest, as Android does at process start, and starts its providers. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val app = RuntimeEnvironment.getApplication()
    private val debugAuthority = "com.renvolia.framework.debug.initprovider"

    /**
     * The client is closed at once, since only resolving the authority matters; !! fails the test
     * with a NullPointerException when no provider is registered for it.
     */
    private fun acquire(authority: String) = app.contentResolver.acquireContentProviderClient(authority)!!.close()

    @Test
    fun startupProviderRunsEveryInitializer() {
        acquire("com.renvolia.framework.androidx-startup")

        // assertSame, not assertEquals, so each module must hold this very application object.
        listOf(ConsentManager.context, CommandersActConsentProvider.context, DidomiConsentProvider.context,
            SourcepointConsentProvider.context, Core.context, Downloader.context, DownloaderAndroid.context)
            .forEach { assertSame(app, it) }
        // This test never calls Feed.init, so the write to the eTags file must work from startup
        // alone; the URL is never requested.
        TextFeed(FeedConfig(provider("http://127.0.0.1/unused"))) { it }.setEtagFor("key", "\"tag\"")
        assertEquals("\"tag\"", app.getSharedPreferences("eTags", Context.MODE_PRIVATE).getString("key", null))
    }

    @Test
    fun initProviderInstallsDebugTools() {
        acquire(debugAuthority)

        assertSame(app, DebugTools.context)
    }

    @Test
    fun initProviderServesDataDirFilesReadOnly() {
        val dataDir = File(app.applicationInfo.dataDir)
        File(dataDir, "files/a.txt").apply { parentFile!!.mkdirs() }.writeText("debug data")
        File(dataDir.parentFile, "outside.txt").writeText("outside")
        // The sibling dir's path starts with the data dir's path as a string, so only a comparison
        // by whole path segments rejects it.
        File(dataDir.path + "2", "x").apply { parentFile!!.mkdirs() }.writeText("sibling")
        fun open(path: String) = app.contentResolver.openFileDescriptor(Uri.parse("content://$debugAuthority/$path"), "r")!!

        open("files/a.txt").use { file ->
            assertEquals("debug data", FileInputStream(file.fileDescriptor).reader().readText())
            // The descriptor was asked for with mode r, so a write through it must fail.
            assertThrows(IOException::class.java) { FileOutputStream(file.fileDescriptor).write(1) }
        }
        for (path in listOf("../outside.txt", "../${dataDir.name}2/x")) {
            assertThrows(FileNotFoundException::class.java) { open(path) }
        }
    }
}
