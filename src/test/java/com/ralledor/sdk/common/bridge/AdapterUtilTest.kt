/*
 * Checks AdapterUtil's start-up against BackendStandIn. Before init there is no player, and a
 * catalog fetch rejects. The first init builds the core and loads the remote configuration. A
 * second init keeps that core and its settings but fetches the configuration again. A second test
 * switches the language through NovaKit and checks that the core, the app's resource locale and
 * LanguageUtil all follow.
 */
package com.ralledor.sdk.common.bridge

import com.ralledor.core.GlobalState
import com.ralledor.core.globals.Language
import com.ralledor.core.utils.PromiseState
import com.ralledor.sdk.NovaKit
import com.ralledor.sdk.awaitOnMain
import com.ralledor.sdk.common.core.LanguageUtil
import com.ralledor.sdk.createApp
import java.util.Locale
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.backend.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class AdapterUtilTest {
    /**
     * The backend starts when JUnit builds the test instance, which it does once per test method;
     * stop() shuts it down after each test.
     */
    private val backend = BackendStandIn().start()

    @Before
    fun uninitialised() {
        // sdkCore is static, so clearing it makes every test's init take the first-time path
        // instead of reusing a core from an earlier test.
        AdapterUtil.sdkCore = null
    }

    @After
    fun stop() = backend.stop()

    @Test
    fun initialisationLoadsTheConfigurationOnceAndAgainOnlyRefetches() {
        val app = createApp("gameCode" to "g1", "serverUrl" to backend.baseUrl, "tdAppId" to "td", "tdServerUrl" to backend.baseUrl)
        assertNull(NovaKit.getCurrentPlayer())
        // With no core yet, the fetch is already REJECTED when the result is read, without any
        // await.
        assertEquals(PromiseState.REJECTED, AdapterUtil.fetchProductCatalog(listOf("gem")).state)

        backend.setConfiguration("code", JsonPrimitive("first"))
        assertEquals(PromiseState.FULFILLED, AdapterUtil.init(app, true, Language.ENGLISH).awaitOnMain().state)
        val core = AdapterUtil.sdkCore!!
        assertEquals("first", AdapterUtil.remoteConfig!!.code)
        assertTrue(core.isDebug)

        // The configuration changes between the two inits, so "second" below shows that the second
        // init fetched it again.
        backend.setConfiguration("code", JsonPrimitive("second"))
        // This call passes debug false and RUSSIAN, yet the asserts below show both are dropped:
        // isDebug stays true and the language stays ENGLISH.
        assertEquals(PromiseState.FULFILLED, AdapterUtil.init(app, false, Language.RUSSIAN).awaitOnMain().state)
        assertSame(core, AdapterUtil.sdkCore)
        assertEquals("second", AdapterUtil.remoteConfig!!.code)
        assertTrue(core.isDebug)
        assertEquals(Language.ENGLISH, AdapterUtil.currentLanguage)
        assertEquals(core.clientInfo.deviceId, NovaKit.getSharingData().deviceId)
        assertTrue(NovaKit.getSharingData().tdDistinctId.isNotEmpty())
        NovaKit.setDebug(false)
        assertFalse(GlobalState.debugMode)
    }

    @Test
    fun languageSwitchReachesTheCoreAndTheResources() {
        val app = createApp("serverUrl" to backend.baseUrl)
        AdapterUtil.init(app, false, Language.KOREAN).awaitOnMain()
        NovaKit.setCurrentLanguage(Language.RUSSIAN)
        assertEquals(Language.RUSSIAN, AdapterUtil.sdkCore!!.currentLanguage)
        // RUSSIAN becomes a plain "ru" locale, while CHINESE_TRADITIONAL below becomes
        // Locale.TAIWAN, both in the resources and in LanguageUtil.
        assertEquals("ru", app.resources.configuration.locales[0].language)
        assertEquals(Locale("ru"), LanguageUtil.getCurrentLocale())
        NovaKit.setCurrentLanguage(Language.CHINESE_TRADITIONAL)
        assertEquals(Locale.TAIWAN, app.resources.configuration.locales[0])
        assertEquals(Locale.TAIWAN, LanguageUtil.getCurrentLocale())
    }
}
