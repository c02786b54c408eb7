/*
 * Describes a linked platform account by uuid, nickname and platform, built either directly or
 * from a JSON object.
 */
package com.ralledor.core.entities

import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.JsonElement

data class PlatformConnectionInfo(
  var uuid: String = "",
  var nickname: String = "",
  var platform: RevealedPlatform = RevealedPlatform.DEVICE
) {
  /**
   * Starts from the defaults, then overwrites each field; a non-object element or a non-primitive
   * value throws.
   */
  constructor(element: JsonElement) : this() {
    // Missing keys fall back to an empty string
    this.uuid = if (element.jsonObject.containsKey("uuid")) {
      element.jsonObject.getValue("uuid").jsonPrimitive.content
    } else {
      ""
    }
    this.nickname = if (element.jsonObject.containsKey("nickname")) {
      element.jsonObject.getValue("nickname").jsonPrimitive.content
    } else {
      ""
    }
    // An absent key passes an empty string, with DEVICE as the second argument.
    this.platform = RevealedPlatform.getEnumByValue(
      if (element.jsonObject.containsKey("platform")) {
        element.jsonObject.getValue("platform").jsonPrimitive.content
      } else {
        ""
      },
      RevealedPlatform.DEVICE
    )
  }
}
