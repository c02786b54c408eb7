/*
 * Holds process-wide SDK state in one singleton: the current player and role, flags, language,
 * logger, and lazily created preference and key-value stores. remoteGameConfig and the third-party
 * tokens are rebuilt from key-value store entries on first access, and the API handlers write
 * those same keys. buildClientInfo reads this state on every call, so its result reflects the
 * latest language, preferences and config.
 */
package com.ralledor.core

import com.ralledor.core.entities.ClientInfo
import com.ralledor.core.entities.GameRole
import com.ralledor.core.entities.GameTheme
import com.ralledor.core.entities.GameThemeBase
import com.ralledor.core.entities.Player
import com.ralledor.core.entities.RemoteGameConfig
import com.ralledor.core.entities.ThirdPartyTokens
import com.ralledor.core.globals.Language
import com.ralledor.core.tracking.TrackingKit

object GlobalState {
	var player: Player? = null
	var gameRole: GameRole? = null
	/**
	 * Reading trackingKit throws UninitializedPropertyAccessException if called before this is
	 * assigned.
	 */
	lateinit var trackingKit: TrackingKit

	public var engine: EngineInterface? = null

	val helpers = ServiceHolder()
	var sandbox: Boolean = false
	var ready = false
	var language = Language.ENGLISH
	var debugMode = false
	var logger: Logger = ConsoleLogger()

	/**
	 * adid, idfa and sfCode come from preferences. country is set only when a remote config can be
	 * loaded; otherwise the default's value stays.
	 */
	fun buildClientInfo() =
		ClientInfo.default().apply {
			gameLanguage = language.lang
			adid = getPrefs().get("adid")
			idfa = getPrefs().get("idfa")
			remoteGameConfig?.let {
				country = it.country
			}
			sfCode = getPrefs().get("sfCode")
			sandbox = GlobalState.sandbox
		}

	var remoteGameConfig: RemoteGameConfig? = null
		get() {
			// Keeps the first successful parse, or the config set here; a blank stored entry
			// returns null and is read again on the next call.
			if (null != field) return field

			val data = getStore().get("remoteGameConfig")

			return if (data.isBlank()) null
			else RemoteGameConfig(data).also { field = it }
		}

	fun isDeveloperMode(): Boolean {
		// Only the exact preference value "develop" enables this; null or any other value gives
		// false.
		return getPrefs().get("developerMode")?.contentEquals("develop") == true
	}

	private fun createThirdPartyTokens(): ThirdPartyTokens {
		val data = getStore().get("third-party-tokens")
		return ThirdPartyTokens(data)
	}

	/**
	 * Built once from the stored JSON; later store writes reach it only through reload on the
	 * value.
	 */
	val thirdPartyTokensHolder = lazy {
		createThirdPartyTokens()
	}

	/**
	 * Gives an empty string when no player is set; roleId and serverId behave the same way for the
	 * role.
	 */
	val playerId: String
		get() {
			return player?.playerId ?: ""
		}

	val roleId: String
		get() {
			return gameRole?.roleId ?: ""
		}

	val serverId: String
		get() {
			return gameRole?.serverId ?: ""
		}

	fun getPrefs(): LocalPreferenceStore {
		return prefsHolder.value
	}

	private fun createPrefs(): LocalPreferenceStore {
		return LocalPreferenceStore()
	}

	private val prefsHolder = lazy {
		createPrefs()
	}

	private val storeHolder = lazy {
		createStore()
	}

	/**
	 * Delegates to the same lazy holder as getStore, so both return one shared cache instance.
	 */
	val keyValueCache: KeyValueCache by storeHolder

	private fun createStore(): KeyValueCache {
		return KeyValueCache()
	}

	fun getStore(): KeyValueCache {
		return storeHolder.value
	}

	val gameTheme = GameTheme(GameThemeBase())
}
