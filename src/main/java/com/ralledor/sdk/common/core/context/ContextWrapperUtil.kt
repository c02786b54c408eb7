/*
 * Builds a ContextWrapper whose resources use a requested language. The public wrap turns a
 * language code into a Locale, and the private wrap sets that Locale on the context's resource
 * configuration. It then pushes the configuration back into the resources and flushes the layout
 * cache before returning a wrapper around the same context.
 */
package com.ralledor.sdk.common.core.context

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.os.LocaleList
import com.ralledor.core.logging.mdebug
import java.util.Locale

class ContextWrapperUtil(base: Context) : ContextWrapper(base) {
    companion object {
        fun wrap(context: Context, language: String): ContextWrapper {
            mdebug("ContextWrapperUtil wrap $language")
            // The code "tw" maps to Locale.TAIWAN. Any other code keeps the current
            // configuration's country, so "fr" on a device set to en_US gives fr_US.
            return if (language == "tw") {
                wrap(context, Locale.TAIWAN)
            } else {
                wrap(
                    context,
                    Locale(
                        language,
                        context.resources.configuration.locale.country
                    )
                )
            }
        }

        private fun wrap(context: Context, newLocale: Locale): ContextWrapper {
            val configuration: Configuration = context.resources.configuration
            LocaleList.setDefault(configuration.locales)
            configuration.setLocales(configuration.locales)
            configuration.setLocale(newLocale)
            val localeContext = ContextWrapper(context)
            context.resources.updateConfiguration(
                configuration,
                context.resources.displayMetrics
            )
            localeContext.resources.flushLayoutCache()
            return localeContext
        }
    }
}
