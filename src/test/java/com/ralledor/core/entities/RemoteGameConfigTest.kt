/*
 * Builds RemoteGameConfig and ThirdPartyTokens from configuration text and checks how fields are
 * read, defaulted and derived. useEngine installs an engine whose persistent storage is a plain
 * map. Values the config writes, and the config that GlobalState.remoteGameConfig loads from the
 * "remoteGameConfig" key, can then be set and checked directly. The @After step clears both
 * globals, so the next test loads its config again.
 */
package com.ralledor.core.entities

import com.ralledor.core.EngineInterface
import com.ralledor.core.GlobalState
import com.ralledor.core.storage.MutableKVStorage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.lang.reflect.Proxy

class RemoteGameConfigTest {
    private val stored = mutableMapOf<String, String>()

    // An engine whose persistent storage is the map above; the cache reads and writes through it.
    private fun useEngine() {
        val storage = object : MutableKVStorage {
            override fun get(key: String) = stored[key] ?: ""
            override fun set(key: String, data: String) { stored[key] = data }
            override fun remove(key: String) { stored.remove(key) }
            override fun allKeys() = stored.keys.toTypedArray()
        }
        // Only getPersistentStorage is answered; every other engine method returns null.
        GlobalState.engine = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(EngineInterface::class.java)) { _, method, _ ->
            if (method.name == "getPersistentStorage") storage else null
        } as EngineInterface
    }

    @After
    fun reset() {
        GlobalState.engine = null
        GlobalState.remoteGameConfig = null
    }

    @Test
    fun readsTheConfigurationsAnswer() {
        useEngine()
        val config = RemoteGameConfig("""{"result":{"code":"g1","emailAllowed":true,"maxRetentionDays":"x",
            "shareUrlList":{"default":"https://d","line":"https://l"},"isShareToFacebook":true,"lineShareButtonAllowed":true,
            "tp":{"allowed":true,"guideContent":"g","guideOpenType":1},"ageSignalsCacheDays":2,"appOpenShowLimitHours":4,
            "ordersUrl":{"allowed":"yes","content":"https://o","openType":1},"rechargeOfficialWebsite":{"allowed":true,"content":"https://r"},
            "adMediationWeighted":{"admob":3},"adConfig":{"applovin_max":{"weighted":2,"tiers":[{"adType":"rewarded","levels":[{"tierName":"high","eCPMFloor":5}]}]}},
            "playIntegrityConfig":{"isAllowed":true,"interval":24},"dynamicTerms":{"privacyAgreement":"https://p"},
            "settlementSystemDisplayCountriesAlpha3":["KOR"],"messageChannel":{"enabled":true,"topics":["device"]}}}""")
        assertEquals("g1", config.code)
        // Fields the answer leaves out, such as loginHistoryAllowed, come out false.
        assertFalse(config.loginHistoryAllowed)
        assertTrue(config.emailAllowed && config.shareButtonAllowed && config.isShareToLine)
        // The unreadable value "x" falls back to 7 days.
        assertEquals(7, config.maxRetentionDays)
        assertEquals("https://d https://l", "${config.shareUrlForFacebook} ${config.shareUrlForLine}")
        // guideOpenType 1 gives Customer. The content type, with no open type given, stays
        // Browser.
        assertEquals(BrowserType.Customer, config.tpGuideShowType)
        assertEquals(BrowserType.Browser, config.tpContentShowType)
        // Days and hours become seconds: 2 × 86400 = 172800. Likewise 4 × 3600 = 14400 is written
        // to the key-value cache, which goes through the engine's storage.
        assertEquals(172800, config.ageSignalsCacheSeconds)
        assertEquals("14400", GlobalState.keyValueCache["appOpenAdLimitTimes"])
        // allowed given as the string "yes" does not count as true, so the orders URL is empty,
        // though openType 1 still gives Customer.
        assertEquals("", config.orderDetailsUrl)
        assertEquals(BrowserType.Customer, config.orderDetailsShowType)
        assertEquals("https://r", config.rechargeOfficialWebsite)
        // A mediation missing from adMediationWeighted weighs 0. The adConfig's own draw can only
        // give APPLOVIN_MAX, the one entry it weighs.
        assertEquals(3, config.adMediationRandom!!.getWeight(AdMediation.ADMOB))
        assertEquals(0, config.adMediationRandom!!.getWeight(AdMediation.APPLOVIN_MAX))
        assertEquals(AdMediation.APPLOVIN_MAX, config.adConfig!!.adMediationRandom!!.next())
        assertEquals("high", config.adConfig!!.platformConfigs[AdMediation.APPLOVIN_MAX]!!.tiers[0].levels[0].tierName)
        assertEquals(24, config.integrityConfig.interval)
        assertEquals("https://p", config.dynamicTerms.privacyAgreement)
        assertEquals(listOf("KOR"), config.alternativeCountries)
        assertTrue(config.mqttConfig!!.allowed)
    }

    @Test
    fun adUnitsFollowTheTierOfTheirTypeAndFallBackToTheUntieredName() {
        useEngine()
        // The config is read from storage here. An MREC name is looked up with its tier: Home with
        // high finds HOME_HIGH, giving u2. The rewarded tier low finds no Chest entry for that
        // tier, so the plain name Chest gives u3.
        stored["remoteGameConfig"] = """{"result":{"adConfig":{"applovin_max":{"tiers":[{"adType":"mrec","levels":[{"tierName":"high","eCPMFloor":0}]},
            {"adType":"rewarded","levels":[{"tierName":"low","eCPMFloor":0}]}]}}}}"""
        val tokens = ThirdPartyTokens("""{"tokens":{"applovinMaxMREC":{"Home":"u1","HOME_HIGH":"u2"},"applovinMaxRewarded":{"Chest":"u3"}}}""")
        assertEquals("u2", tokens.findAdUnitId("Home", AdType.MREC, AdMediation.APPLOVIN_MAX))
        assertEquals("u3", tokens.findAdUnitId("Chest", AdType.REWARDED, AdMediation.APPLOVIN_MAX))
    }

    @Test
    fun agreementFirstOnlyUntilAcceptedOrSignedIn() {
        useEngine()
        stored["remoteGameConfig"] = """{"result":{"priorityToConfirmAllowed":true}}"""
        // shouldConfirmAgreement is worked out on each read from what storage holds. It is true
        // with no stored player and no acceptance, and false once token_data names a player or
        // priority-accept-policy is "true".
        assertTrue(GlobalState.remoteGameConfig!!.shouldConfirmAgreement)
        stored["token_data"] = """{"playerId":"p1"}"""
        assertFalse(GlobalState.remoteGameConfig!!.shouldConfirmAgreement)
        stored["token_data"] = ""
        stored["priority-accept-policy"] = "true"
        assertFalse(GlobalState.remoteGameConfig!!.shouldConfirmAgreement)
    }
}
