/*
 * Wraps a broadcast channel of handler results together with a map from each feed to its latest
 * result, tracking which feeds have delivered while a subscription is consumed.
 */
package com.renvolia.framework.feed

import disposable.Disposable
import kotlinx.coroutines.channels.BroadcastChannel
import kotlinx.coroutines.channels.consumeEach
import feedcore.HandlerResult

class MultiFeedChannelWrapper(
    val channel: BroadcastChannel<HandlerResult<*>>,
    private val resultFeedMap: HashMap<Feed<*>, HandlerResult<*>?>
) : Disposable {

    private var closed = false
    private var disposed = true
    private var keys: MutableList<Feed<*>>? = null

    override fun dispose() {
        close()
        resultFeedMap.clear()
        disposed = true
        keys?.clear()
    }

    /**
     * False until openSubscription has created keys, because a null size never equals an Int.
     */
    val isComplete get() = keys?.size == resultFeedMap.size

    fun close() {
        closed = true
    }

    suspend fun send(result: HandlerResult<*>) = if (!closed) channel.send(result) else Unit

    fun allFeedsLoaded() = resultFeedMap.values.all { it?.value() != null }
    fun allFeedsTrue() = resultFeedMap.values.all { it?.value() != null && it.value() != false }

    suspend fun openSubscription(callback: (HandlerResult<*>) -> Unit) {
        keys = mutableListOf()
        val sub = channel.openSubscription()
        sub.consumeEach {
            // Record which feed produced this result, once per feed
            resultFeedMap.entries.associate { (k, v) -> v to k }[it]?.let { feed ->
                if (keys?.contains(feed) == false) keys?.add(feed)
            }
            callback(it)
        }
    }
}
