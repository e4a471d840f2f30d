// Replacement for the feed core module's BaseFeed, which can't be had here.
package feedcore

abstract class BaseFeed<T>(open var feedConfig: FeedConfig) : FeedHandler<T>
