/*
 * Registers Core with androidx.startup by calling its init with the application context; no
 * dependencies.
 */
package com.renvolia.framework.core

import android.content.Context
import androidx.startup.Initializer
import core.Core

class CoreInitializer : Initializer<Core> {
    override fun create(context: Context): Core {
        return Core.also { it.init(context.applicationContext) }
    }

    override fun dependencies() = emptyList<Class<out Initializer<*>>>()
}
