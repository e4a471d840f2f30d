/*
 * Registers CommandersActConsentProvider with androidx.startup: create calls init on that object
 * with the application context and returns the same object, with no dependencies declared.
 */
package com.renvolia.framework.consent.commandersact

import android.content.Context
import androidx.startup.Initializer
import commandersactconsent.CommandersActConsentProvider

class CommandersActConsentProviderInitializer : Initializer<CommandersActConsentProvider> {
    override fun create(context: Context): CommandersActConsentProvider {
        return CommandersActConsentProvider.also { it.init(context.applicationContext) }
    }

    override fun dependencies() = emptyList<Class<out Initializer<*>>>()
}
