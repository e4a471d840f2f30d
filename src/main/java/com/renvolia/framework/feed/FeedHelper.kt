/*
 * Loads one feed through a FeedProvider using the configured LoadStrategy, parses the stream
 * through a FeedHandler into a shared HandlerResult, and sends that result on a channel.
 * startFeedAsync is the entry point: it seeds cache headers from a bundled resource, resets the
 * result, dispatches through startLoadStrategy, parses, sends, and then schedules itself again
 * after refreshInterval. Network loads go through startProviderNetworkAttempt, which calls back
 * into handleFeedLoadError to retry after a 300 ms pause until maxLoadErrors is reached or a 4xx
 * status stops it. The same handlerResult object and the lastResult field are reused across
 * refreshes and by the background network load of DISK_THEN_NETWORK.
 */
package com.renvolia.framework.feed

import com.renvolia.framework.base.resource.AIMBundledResourceDescriptor
import feedcore.FeedConfig
import feedcore.FeedHandler
import feedcore.FeedProvider
import feedcore.FeedResult
import feedcore.HandlerResult
import feedcore.LoadStrategy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import logging.FeedLogger
import util.launch
import util.launchAsync
import util.md5

/**
 * Helper class for a feed
 *
 */
class FeedHelper<DataType> {

    /**
     * Holds only the job for the next refresh, started at the end of a run; the job returned by
     * the first startFeedAsync call is not stored here.
     */
    private var loadJob: Deferred<Unit>? = null
    /**
     * Written by the main load and by the background network load in disk-then-network mode, so it
     * holds whichever of the two finished last.
     */
    private var lastResult = FeedResult()

    /**
     * Copies the bundled Last-Modified and ETag values into the handler, keyed by the md5 of
     * serviceName plus index, and only where the handler has no stored value yet, so stored values
     * are never overwritten. For example, service "news" with index 2 is keyed by the md5 of
     * "news2".
     */
    private fun updateCacheHeaders(bundledHeaders: AIMBundledResourceDescriptor, handler: FeedHandler<DataType>, serviceName: String, index: Int) {

        val bundledLastModified = bundledHeaders.lastModified
        val bundledETag = bundledHeaders.etag

        val indexKey = serviceName + index

        val md5IndexKey = indexKey.md5()

        if (md5IndexKey.isNotEmpty()) {

            // check for last modified date
            if (!bundledLastModified.isNullOrEmpty()) {
                val prefLastModified = handler.getModifiedDateFor(md5IndexKey)
                if (prefLastModified.isNullOrEmpty()) {
                    // set
                    handler.setLastModifiedFor(md5IndexKey, bundledLastModified)
                }
            }

            // check for etag
            if (!bundledETag.isNullOrEmpty()) {
                val prefETag = handler.getEtagFor(md5IndexKey)
                if (prefETag.isNullOrEmpty()) {
                    // set
                    handler.setEtagFor(md5IndexKey, bundledETag)
                }
            }
        }
    }

    /**
     * Retries while attempt < maxLoadErrors and the status is not 4xx. With maxLoadErrors 3,
     * failures at attempts 0, 1 and 2 each retry, and the failure at attempt 3 stops, so there are
     * at most four network loads.
     */
    suspend fun handleFeedLoadError(provider: FeedProvider<*>, result: FeedResult?, attempt: Int, ex: Throwable?, feedConfig: FeedConfig, handler: FeedHandler<DataType>): FeedResult {
        // Retry while attempts remain and the sender is not in error
        if (attempt < feedConfig.maxLoadErrors && isRetryable(result)) {
            FeedLogger.info(this, provider.name, "Retrying...")
            delay(300)
            return startProviderNetworkAttempt(attempt + 1, provider, result, feedConfig, handler)
        }
        if (attempt >= feedConfig.maxLoadErrors) {
            FeedLogger.info(this, provider.name, "Exceeded max load errors")
        } else if (!isRetryable(result)) {
            FeedLogger.info(this, provider.name, "Will not attempt retry, sender is in error")
        }
        // A null result happens when the load threw and the caller passed no result; a failed
        // result carrying the exception is built instead.
        return result ?: FeedResult(success = false, URLException = ex)
    }

    /**
     * Success is true only when a stream exists and onParseData does not throw. The same
     * handlerResult object is mutated and returned.
     */
    fun parseFeed(name:String, providerResult: FeedResult, handler: FeedHandler<DataType>, handlerResult: HandlerResult<DataType>): HandlerResult<DataType> {

        providerResult.stream?.let {
            try {
                handler.onParseData(providerResult, handlerResult)
                handlerResult.success = true
            } catch (ex: Exception) {
                FeedLogger.exception(it, ex, name, "Error parsing the feed")
                handlerResult.parseException = ex
                handlerResult.success = false
            }

        } ?: run { handlerResult.success = false }

        return handlerResult
    }

    suspend fun startLoadStrategy(parentScope: CoroutineScope, provider: FeedProvider<*>, feedConfig: FeedConfig, channel: SendChannel<HandlerResult<DataType>>, handler: FeedHandler<DataType>, handlerResult: HandlerResult<DataType>): FeedResult {

        return when (feedConfig.loadStrategy) {
            LoadStrategy.NETWORK_ONLY -> startProviderNetworkOnly(provider, feedConfig, handler)
            LoadStrategy.NETWORK_FALLBACK_TO_DISK -> startProviderNetworkFallbackToDisk(provider, feedConfig, handler)
            LoadStrategy.DISK_THEN_NETWORK -> startProviderDiskThenNetwork(parentScope, provider, feedConfig, channel, handler, handlerResult)
            LoadStrategy.DISK_ONLY -> startProviderDiskOnly(provider)
        }

    }

    // DISK

    fun startProviderDiskOnly(provider: FeedProvider<*>): FeedResult {
        // Success simply mirrors whether loadFromDisk returned a stream.
        val result = FeedResult(success = false)
        result.stream = provider.loadFromDisk()
        result.success = result.stream != null
        return result
    }

    // DISK -> NETWORK
    suspend fun startProviderDiskThenNetwork(parentScope: CoroutineScope, provider: FeedProvider<*>, feedConfig: FeedConfig, channel: SendChannel<HandlerResult<DataType>>, handler: FeedHandler<DataType>, handlerResult: HandlerResult<DataType>): FeedResult {
        // Disk result first
        val diskResult = FeedResult(success = false)
        diskResult.stream = provider.loadFromDisk()
        diskResult.success = diskResult.stream != null
        // If successful, execute network load too
        if (diskResult.success == true) {
            // The disk result is returned at once and parsed by startFeedAsync, while this job
            // later parses the network result into the same handlerResult object and sends it a
            // second time.
            parentScope.launch {
                // Asynchrously provide network result
                lastResult = startProviderNetworkAttempt(0, provider, null, feedConfig, handler)
                parseFeed(provider.name, lastResult, handler, handlerResult)
                if (!channel.isClosedForSend) channel.send(handlerResult)
            }
            // Return disk result
            return diskResult
        } else {
            // Try network
            return startProviderNetworkAttempt(0, provider, diskResult, feedConfig, handler)
        }
    }

    // NETWORK (helper)
    suspend fun startProviderNetworkAttempt(attempt: Int, provider: FeedProvider<*>, result: FeedResult?, feedConfig: FeedConfig, handler: FeedHandler<DataType>): FeedResult {
        try {
            val r = provider.loadFromNetwork(handler)
            // Only an explicit true counts as success; a null success is treated as a failure.
            if (r.success != null && r.success != false) {
                return r
            } else {
                val ex = Exception("Error loading feed")
                FeedLogger.error(this, ex.message ?: "")
                // Passing r rather than the caller's result lets its status code decide whether a
                // retry is allowed.
                return handleFeedLoadError(provider, r, attempt, ex, feedConfig, handler)
            }
        } catch (ex: Exception) {
            FeedLogger.exception(this, ex, "Error loading feed")
            // When the load throws, the caller's result is passed on rather than a new one.
            return handleFeedLoadError(provider, result, attempt, ex, feedConfig, handler)
        }
    }

    // NETWORK
    suspend fun startProviderNetworkOnly(provider: FeedProvider<*>, feedConfig: FeedConfig, handler: FeedHandler<DataType>): FeedResult {
        return startProviderNetworkAttempt(0, provider, null, feedConfig, handler)
    }

    // NETWORK -> DISK
    suspend fun startProviderNetworkFallbackToDisk(provider: FeedProvider<*>, feedConfig: FeedConfig, handler: FeedHandler<DataType>): FeedResult {
        val networkResult = startProviderNetworkAttempt(0, provider, null, feedConfig, handler)
        // The success flag stays false, but parseFeed checks only for a stream, so a disk stream
        // found here is still parsed and can end with success true.
        if (networkResult.success == null || networkResult.success == false) {
            // Fall back to disk
            networkResult.stream = provider.loadFromDisk()
        }
        return networkResult
    }

    // HELPER
    private fun isRetryable(result: FeedResult?): Boolean {
        // A null result or null status counts as retryable; 404 gives false, 500 gives true.
        return !(result?.statusCode in 400..499)
    }

    fun startFeedAsync(parentScope: CoroutineScope, channel: SendChannel<HandlerResult<DataType>>, provider: FeedProvider<*>, handler: FeedHandler<DataType>, feedConfig: FeedConfig, handlerResult: HandlerResult<DataType>, onRequest: () -> Unit): Deferred<Unit> {
        return parentScope.launchAsync {

            // Skips all work if the consumer closed the channel or the scope was cancelled before
            // this job ran.
            if (channel.isClosedForSend || !isActive) return@launchAsync

            feedConfig.bundledResource?.let { updateCacheHeaders(it, handler, provider.serviceInfo.serviceName, provider.serviceInfo.index) }

            FeedLogger.debug(this@FeedHelper, provider.name, "startFeedAsync")
            FeedLogger.info(this@FeedHelper, provider.name, "Feed loading strategy :- " + feedConfig.loadStrategy)

            // set status / clear all
            handlerResult.reset()

            // Called after the reset and before any load starts.
            onRequest()

            lastResult = startLoadStrategy(parentScope, provider, feedConfig, channel, handler, handlerResult)

            // Status, exception and headers are copied before parsing, so the consumer sees them
            // even when parsing fails.
            handlerResult.statusCode = lastResult.statusCode
            handlerResult.URLException = lastResult.URLException
            handlerResult.headers = lastResult.headers

            parseFeed(provider.name, lastResult, handler, handlerResult)

            // Checked again because the load and parse may have suspended long enough for the
            // channel to close or the job to be cancelled.
            if (channel.isClosedForSend || !isActive) return@launchAsync
            channel.send(handlerResult)
            // A value of -1 disables refreshing; otherwise, after the delay, a new run is started
            // with the same arguments and stored in loadJob.
            if (feedConfig.refreshInterval != -1L) {
                delay(feedConfig.refreshInterval)
                loadJob = startFeedAsync(parentScope, channel, provider, handler, feedConfig, handlerResult, onRequest)
            }

        }
    }

    fun cancelLoad() {
        // Cancels only the pending refresh run, which stops the refresh chain from continuing.
        loadJob?.cancel()
    }

}
