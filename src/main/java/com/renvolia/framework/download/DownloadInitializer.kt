/*
 * Initializes the Downloader object with the application context through androidx.startup; being
 * open, it lets subclasses override create or dependencies.
 */
package com.renvolia.framework.download

import android.content.Context
import androidx.startup.Initializer
import downloader.Downloader

open class DownloadInitializer : Initializer<Downloader> {
    override fun create(context: Context): Downloader {
        return Downloader.also { it.init(context.applicationContext) }
    }

    override fun dependencies() = emptyList<Class<out Initializer<*>>>()
}
