/*
 * Maps the SDK's selected language to a Locale and wraps a Context so that its resources resolve
 * in that locale. attachBaseContext reads AdapterUtil.currentLanguage through getCurrentLocale. It
 * returns a context built from a copied configuration, so the passed-in configuration is not
 * edited. getLocaleByLanguage and getSystemLanguage both work with language-COUNTRY strings such
 * as zh-CN or en-US.
 */
package com.ralledor.sdk.common.core

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.LocaleList
import android.text.TextUtils
import com.ralledor.core.globals.Language
import com.ralledor.core.logging.mdebug
import com.ralledor.sdk.common.bridge.AdapterUtil
import java.util.Locale

object LanguageUtil {
    private const val TAG: String = "LanguageUtil"

    private fun updateResources(context: Context, locale: Locale): Context {
        // The copy keeps the caller's configuration unchanged. Passing a one-entry LocaleList
        // makes this locale the only one in the list.
        val configuration: Configuration = Configuration(context.resources.configuration)
        configuration.setLocale(locale)
        configuration.setLocales(LocaleList(locale))
        return context.createConfigurationContext(configuration)
    }

    fun attachBaseContext(context: Context): Context {
        return updateResources(context, getCurrentLocale())
    }


    fun getCurrentLocale(): Locale {
        // Some languages are pinned to a region: English gives en-US, simplified Chinese gives
        // zh-CN and traditional Chinese gives zh-TW. Any language without its own branch builds a
        // Locale from its lang code alone, with no country.
        return when (val currentLanguage = AdapterUtil.currentLanguage) {
            Language.ENGLISH -> {
                Locale.US
            }

            Language.CHINESE_SIMPLIFIED -> {
                Locale.SIMPLIFIED_CHINESE
            }

            Language.CHINESE_TRADITIONAL -> {
                Locale.TAIWAN
            }

            Language.RUSSIAN -> {

                Locale("ru")
            }

            Language.INDONESIAN -> {
                mdebug("LanguageUtil -> getCurrentLocale: Indonesian")
                // Java's Locale uses the legacy code in for Indonesian, and the region ID is set
                // explicitly.
                Locale("in", "ID")
            }

            else -> {
                Locale(currentLanguage.lang)
            }
        }
    }

    /**
     * Only the exact strings zh-CN and en-US are recognised. An empty string or any other value,
     * such as zh-TW, returns the device's default locale. For example, en-US returns Locale.US.
     */
    fun getLocaleByLanguage(language: String): Locale {
        var deLocale: Locale = Locale.getDefault()
        if (TextUtils.isEmpty(language)) {
            return deLocale
        }
        val zh: Locale = Locale.SIMPLIFIED_CHINESE
        if (language == zh.language + "-" + zh.country) {
            deLocale = Locale.SIMPLIFIED_CHINESE
        } else {
            val en: Locale = Locale.US
            if (language == en.language + "-" + en.country) {
                deLocale = Locale.US
            }
        }
        mdebug("LanguageUtil -> getLocaleByLanguage: ${deLocale.displayLanguage}")
        return deLocale
    }

    fun getSystemLanguage(): String {
        // Builds the language-COUNTRY form that getLocaleByLanguage compares against. A default
        // locale with no country yields a trailing dash, such as fr-.
        return Locale.getDefault().language + "-" + Locale.getDefault().country
    }


    private fun updateResources(context: Context, language: String): Context {
        //获取系统资源对象
        val resources: Resources = context.resources//获取底层资源对象
        val configuration = resources.configuration
        //修改配置对象里面的局部实例对象
        //Locale:本地区域，也叫默认语言环境,这里封装了当前用户使用的语言,以及区域
        /**
         * @param locale 语言
         * @param country 区域
         */
        val locale = Locale(
            language,
            context.resources.configuration.locale.country
        )
        // The country is kept from the context's current locale and only the language is replaced.
        // For example, language fr on an en-US context gives fr-US.
        configuration.setLocale(locale)
        configuration.setLocales(LocaleList(locale))
        return context.createConfigurationContext(configuration)
    }
}
