/*
 * Registers SourcepointConsentProvider with androidx.startup: the object is initialized with the
 * application context rather than the passed Context, and it declares no dependencies.
 */
package com.renvolia.framework.consent.sourcepoint

import android.content.Context
import androidx.startup.Initializer
import sourcepointconsent.SourcepointConsentProvider

class SourcepointConsentProviderInitializer : Initializer<SourcepointConsentProvider> {
    override fun create(context: Context): SourcepointConsentProvider {
        return SourcepointConsentProvider.also { it.init(context.applicationContext) }
    }

    override fun dependencies() = emptyList<Class<out Initializer<*>>>()
}
