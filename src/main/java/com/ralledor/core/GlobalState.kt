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
	private var player: Player? = null
	private var remoteGameConfig: RemoteGameConfig? = null
	private var gameRole: GameRole? = null
	/**
	 * getTrackingKit throws UninitializedPropertyAccessException if called before this is
	 * assigned.
	 */
	private lateinit var trackingKit: TrackingKit

	public var engine: EngineInterface? = null

	val helpers = ServiceHolder()
	var sandbox: Boolean = false
	var ready = false
	var language = Language.ENGLISH
	var debugMode = false
	var logger: Logger = ConsoleLogger()

	/**
	 * Builds a new ClientInfo on every call; country keeps its default until a remote config is
	 * available.
	 */
	fun buildClientInfo() =
		ClientInfo.default().apply {
			gameLanguage = language.lang
			adid = getPrefs().get("adid")
			idfa = getPrefs().get("idfa")
			getRemoteGameConfig()?.let {
				country = it.country
			}
			sfCode = getPrefs().get("sfCode")
			sandbox = GlobalState.sandbox
		}

	fun getRemoteGameConfig(): RemoteGameConfig? {
		// Keeps the first successful parse; a blank stored entry returns null and is read again on
		// the next call.
		if (null != remoteGameConfig) return remoteGameConfig

		val data = getStore().get("remoteGameConfig")

		return if (data.isBlank()) null
		else RemoteGameConfig(data).also { remoteGameConfig = it }
	}

	fun isDeveloperMode(): Boolean {
		// True only when the stored preference is exactly "develop"; a missing preference gives
		// false.
		val notMatched = getPrefs().get("developerMode")?.contentEquals("develop") == true
		return notMatched
	}

	private fun createThirdPartyTokens(): ThirdPartyTokens {
		val data = getStore().get("third-party-tokens")
		return ThirdPartyTokens(data)
	}

	/**
	 * Built once from the cached tokens on first access; later updates go through reload.
	 */
	val thirdPartyTokensHolder = lazy {
		createThirdPartyTokens()
	}

	fun getPlayer(): Player? {
		return this.player
	}

	fun getPlayerId(): String {
		return player?.playerId ?: ""
	}

	fun getRoleId(): String {
		return gameRole?.roleId ?: ""
	}

	fun getServerId(): String {
		return gameRole?.serverId ?: ""
	}

	fun getGameRole(): GameRole? {
		return gameRole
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

	private fun createStore(): KeyValueCache {
		return KeyValueCache()
	}

	fun getStore(): KeyValueCache {
		return storeHolder.value
	}

	val gameTheme = GameTheme(GameThemeBase())

	fun getTrackingKit(): TrackingKit = trackingKit
}
