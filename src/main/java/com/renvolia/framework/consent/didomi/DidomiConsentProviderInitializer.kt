/*
 * Registers DidomiConsentProvider with androidx.startup, calling its init with the application
 * context; the empty dependency list means nothing else has to run first.
 */
package com.renvolia.framework.consent.didomi

import android.content.Context
import androidx.startup.Initializer
import didomiconsent.DidomiConsentProvider

class DidomiConsentProviderInitializer : Initializer<DidomiConsentProvider> {
    override fun create(context: Context): DidomiConsentProvider {
        return DidomiConsentProvider.also { it.init(context.applicationContext) }
    }

    override fun dependencies() = emptyList<Class<out Initializer<*>>>()
}
