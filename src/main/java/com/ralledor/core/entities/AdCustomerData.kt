package com.ralledor.core.entities

import kotlinx.serialization.Serializable

/**
 * The custom data handed to the ad network with a rewarded show, so that the server-side reward
 * check learns which unit was shown and the game's extension parameter.
 */
@Serializable
class AdCustomerData(val unitId: String, val extensionParam: String) {
    override fun toString() = json.encodeToString(serializer(), this)
}
