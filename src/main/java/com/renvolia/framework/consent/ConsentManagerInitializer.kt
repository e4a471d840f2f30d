/*
 * Registers ConsentManager with androidx.startup: create runs its init with the application
 * context, and no other initializer must run first.
 */
package com.renvolia.framework.consent

import android.content.Context
import androidx.startup.Initializer
import consent.ConsentManager

class ConsentManagerInitializer : Initializer<ConsentManager> {
    override fun create(context: Context): ConsentManager {
        return ConsentManager.also { it.init(context.applicationContext) }
    }

    override fun dependencies() = emptyList<Class<out Initializer<*>>>()
}
