// Replacement for the feed core module's FeedConfig, which can't be had here.
package feedcore

import com.renvolia.framework.base.resource.AIMBundledResourceDescriptor

/** How a feed loads: its provider, strategy, retries and refresh interval (-1: no refresh). */
class FeedConfig(
    val feedInfo: FeedProvider<*>,
    val loadStrategy: LoadStrategy = LoadStrategy.NETWORK_ONLY,
    val maxLoadErrors: Int = 0,
    val refreshInterval: Long = -1,
    val bundledResource: AIMBundledResourceDescriptor? = null
)
