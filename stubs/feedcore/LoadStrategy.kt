// Replacement for the feed core module's LoadStrategy, which can't be had here.
package feedcore

/** Where a feed loads from, and in which order. */
enum class LoadStrategy { NETWORK_ONLY, NETWORK_FALLBACK_TO_DISK, DISK_THEN_NETWORK, DISK_ONLY }
