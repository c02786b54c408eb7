/*
 * Holds a role's server and character ids and names, and derives request parameters, a combined
 * account id and a completeness check from them.
 */
package com.ralledor.core.entities

import com.ralledor.core.CommonUtils

import kotlinx.serialization.Serializable

@Serializable
class RealNameCredentials(
  private var serverId: String = "",
  private var serverName: String = "",
  private var roleId: String = "",
  private var roleName: String = ""
) {
  /**
   * Names are trimmed, then URL-encoded; ids pass through unchanged.
   */
  val hhGamesParams: Map<String, String>
    get() = mapOf(
      "os" to "android",
      "server_id" to this.serverId,
      "server_name" to CommonUtils.urlEncode(this.serverName.trim()),
      "character_id" to this.roleId,
      "character_name" to CommonUtils.urlEncode(this.roleName.trim())
    )

  /**
   * A serverId of "s1" and a roleId of "42" give "s1_42".
   */
  val hhGamesAccountId get() = "${this.serverId}_${this.roleId}"

  val isHHGamesInvalid get() = this.serverId.isBlank() || this.serverName.isBlank()
      || this.roleId.isBlank() || this.roleName.isBlank()

  /**
   * Encodes this object as JSON with its generated serializer.
   */
  override fun toString() = json.encodeToString(serializer(), this)
}
