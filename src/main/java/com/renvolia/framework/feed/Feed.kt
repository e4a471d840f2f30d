/*
 * Runs a data feed through FeedHelper, either in the background with results broadcast on a
 * channel, or inline by waiting for the result. ETag and Last-Modified values are stored in two
 * SharedPreferences files held by the companion object, so every feed instance shares them. Until
 * Feed.init supplies a Context, the getters return null and the setters do nothing. A non-null
 * task marks the feed as running, and stopFeed cancels the helper load and the task and clears the
 * cached data.
 */
package com.renvolia.framework.feed

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import feedcore.BaseFeed
import feedcore.FeedConfig
import feedcore.HandlerResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.channels.BroadcastChannel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.launch
import logging.FeedLogger

abstract class Feed<DataType> constructor(
    override var feedConfig: FeedConfig,
    private val onRequest: () -> Unit = {}
) : BaseFeed<DataType>(feedConfig) {

    var task: Deferred<Unit>? = null
    open val handlerResult = HandlerResult<DataType>()
    private val helper = FeedHelper<DataType>()
    // With a buffer of one, a subscriber only receives results sent after it called
    // openSubscription.
    var resultChannel = BroadcastChannel<HandlerResult<DataType>>(1)

    // ETag and Last-Modified values shared by all feeds, keyed by the hashed URL
    companion object
    {
        private var eTags: SharedPreferences? = null
        private var modifiedDates: SharedPreferences? = null

        fun init(context: Context)
        {
            Log.d("AIM", "Feed : init")
            setModifiedDates(context.getSharedPreferences("ModifiedDates", Context.MODE_PRIVATE))
            setETags(context.getSharedPreferences("eTags", Context.MODE_PRIVATE))
        }

        fun setETags(prefs: SharedPreferences?) { eTags = prefs }
        fun setModifiedDates(prefs: SharedPreferences?) { modifiedDates = prefs }
    }

    override fun setEtagFor(md5Url: String, eTag: String)
    {
        // commit writes synchronously, so the caller blocks until the value is stored.
        eTags?.edit()?.putString(md5Url, eTag)?.commit()
    }

    override fun setLastModifiedFor(md5Url: String, httpLastModified: String)
    {
        modifiedDates?.edit()?.putString(md5Url, httpLastModified)?.commit()
    }

    open fun stopFeed()
    {
        stopFeed(null)
    }

    private fun stopFeed(e: Throwable?)
    {
        if (e == null) FeedLogger.log(this, "stopFeed")
        else FeedLogger.logError(this, e, "stopFeed")

        // Clears the data so a stopped feed no longer exposes its last result through
        // handlerResult.
        handlerResult.data = null

        helper.cancelLoad()
        task?.cancel()
        task = null
    }

    override fun getEtagFor(md5Url: String): String? = eTags?.getString(md5Url, null)
    override fun getModifiedDateFor(md5Url: String): String? = modifiedDates?.getString(md5Url, null)

    val feedName: String
        get() = feedConfig.feedInfo.name
    val isRunning: Boolean
        get() = task != null

    fun openSubscription(): ReceiveChannel<HandlerResult<DataType>> = resultChannel.openSubscription()

    open suspend fun startFeedAsync(parentScope: CoroutineScope): BroadcastChannel<HandlerResult<DataType>>
    {
        // While task is set, the existing channel is returned and no second load starts.
        if (isRunning) return resultChannel

        // Keeps the channel that the launched coroutine sends to equal to the one returned, even
        // if resultChannel is reassigned later.
        val channel = resultChannel
        parentScope.launch {
            // task is assigned only when the launched coroutine runs, which can be after this
            // method has returned.
            task = helper.startFeedAsync(
                this,
                channel,
                feedConfig.feedInfo,
                this@Feed,
                feedConfig,
                handlerResult,
                onRequest)

            task?.await()
        }

        return channel
    }

    open suspend fun startFeedSync(parentScope: CoroutineScope): HandlerResult<DataType>?
    {
        task = helper.startFeedAsync(
            parentScope,
            resultChannel,
            feedConfig.feedInfo,
            this,
            feedConfig,
            handlerResult,
            onRequest)

        task?.await()

        // Returns the shared handlerResult object that the helper filled in, not a copy.
        return handlerResult
    }
}
