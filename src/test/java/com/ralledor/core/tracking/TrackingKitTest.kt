/*
 * Checks how TrackingKit.logEvent routes an event. Its third argument is a bit mask of partner
 * constants joined with or, and each set bit forwards the event to that partner's method on
 * EngineInterface. A reflective Proxy records every engine call as the method name plus its
 * argument list, so the expected list fixes both which partners are reached and the order of the
 * calls.
 */
package com.ralledor.core.tracking

import com.ralledor.core.EngineInterface
import com.ralledor.core.GlobalState
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Test

class TrackingKitTest {
    @Test
    fun anEventReachesEachPartnerItsConsumerNumberSelects() {
        val calls = mutableListOf<String>()
        val engine = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(EngineInterface::class.java)) { _, method, args ->
            calls += "${method.name}${args.toList()}"
            null
        } as EngineInterface
        // Adjust receives the token mapped to the event name (tok123) in place of the name itself.
        GlobalState.thirdPartyTokensHolder.value.adjust["levelUp"] = "tok123"
        val kit = TrackingKit(engine)

        kit.logEvent("levelUp", mapOf("level" to 3), TrackingKit.TD or TrackingKit.ADJUST or TrackingKit.FACEBOOK)
        // Adjust takes only an event that the third-party tokens name.
        kit.logEvent("noToken", mapOf("a" to 1), TrackingKit.FIREBASE or TrackingKit.ADJUST or TrackingKit.TIKTOK)

        assertEquals(
            listOf(
                "tdLogEvent[levelUp, {level=3}]", "adjustLogEvent[tok123, {level=3}]", "facebookLogEvent[levelUp, {level=3}]",
                "firebaseLogEvent[noToken, {a=1}]", "tiktokLogEvent[noToken, {a=1}]",
            ),
            calls,
        )
    }
}
