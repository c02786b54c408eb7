package com.ralledor.core

/**
 * The SDK's settings that the host game gives in its manifest ("hhGameToken", "mqttRegion",
 * "developerMode"...), read through the engine's package settings; "" when absent or before
 * GlobalState has an engine.
 */
class LocalPreferenceStore {
	fun get(key: String): String = GlobalState.engine?.packageSettings?.get(key) ?: ""
}
