/*
 * Service that attaches itself to Downloader when bound and turns intent actions into download
 * calls: a START_DOWNLOAD action starts a download, and an action containing CANCEL_DOWNLOAD
 * cancels the request named by the request_id extra.
 */
package com.renvolia.framework.download

import android.app.Service
import android.content.Intent
import android.os.IBinder
import downloader.Downloader
import logging.FeedLogger

class DownloadService : Service() {

    /**
     * Set only in onBind, so intents handled by onStartCommand before any bind find it null and do
     * nothing.
     */
    private var downloader: Downloader? = null

    override fun onBind(intent: Intent?): IBinder? {
        FeedLogger.log(this, "onServiceBound()")
        downloader = Downloader.also {
            it.attachService(this)
        }
        handleIntent(intent)
        return downloader
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        FeedLogger.log(this, "onStartCommand()")
        super.onStartCommand(intent, flags, startId)

        handleIntent(intent)

        // Return START_NOT_STICKY to suppress automatic restart
        return START_NOT_STICKY
    }

    private fun handleIntent(intent: Intent?) {
        intent ?: return

        val action: String? = intent.action
        FeedLogger.log(this, "action: $action")

        // Decide what to do based on the intent's action.
        when (action) {
            "${DownloadService::class.java.name}.action.START_DOWNLOAD" -> downloader?.startDownload()

            else -> if (action?.contains("${DownloadService::class.java.name}.action.CANCEL_DOWNLOAD") == true) {
                // Bundle.getInt returns 0 when the key is missing; with no extras at all, id is
                // null and nothing is cancelled.
                val id = intent.extras?.getInt("request_id")
                id?.let { cancelId -> downloader?.cancelDownload(cancelId) }
            }
        }
    }

    companion object
}
