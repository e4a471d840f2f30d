/*
 * Registers DownloaderAndroid with androidx.startup, calling init on that object with the
 * application context and declaring no dependencies.
 */
package com.renvolia.framework.download.android

import android.content.Context
import androidx.startup.Initializer
import downloaderandroid.DownloaderAndroid

class DownloaderAndroidInitializer : Initializer<DownloaderAndroid> {
    override fun create(context: Context): DownloaderAndroid {
        return DownloaderAndroid.also { it.init(context.applicationContext) }
    }

    override fun dependencies() = emptyList<Class<out Initializer<*>>>()
}
