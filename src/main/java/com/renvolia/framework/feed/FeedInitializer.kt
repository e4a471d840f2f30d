/*
 * Initializes Feed's companion object with the application context via androidx.startup and hands
 * the companion back as the created component.
 */
package com.renvolia.framework.feed

import android.content.Context
import androidx.startup.Initializer

class FeedInitializer : Initializer<Feed.Companion> {
    override fun create(context: Context): Feed.Companion {
        return Feed.also { it.init(context.applicationContext) }
    }

    override fun dependencies() = emptyList<Class<out Initializer<*>>>()
}
