package com.renvolia.framework.base.resource

/**
 * Cache headers of a feed copy bundled with the app, used to seed the stored ETag and
 * Last-Modified values before the first load.
 */
class AIMBundledResourceDescriptor(val etag: String?, val lastModified: String?)
