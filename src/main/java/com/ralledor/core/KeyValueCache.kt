package com.ralledor.core

/**
 * The core's string cache, kept in the engine's persistent storage, where the Android side reads
 * the same keys ("remoteGameConfig", "third-party-tokens", "firstInitTime"...). An absent key
 * reads as ""; before GlobalState has an engine nothing is read or kept.
 */
class KeyValueCache {
	operator fun get(key: String): String = GlobalState.engine?.persistentStorage?.get(key) ?: ""

	operator fun set(key: String, value: String) {
		GlobalState.engine?.persistentStorage?.set(key, value)
	}

	fun put(key: String, value: String) = set(key, value)
}
