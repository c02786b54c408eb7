package com.ralledor.core.entities

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The "tipsInfo" object of a sign-in answer: the account state, the days a freeze lasts, the text
 * to show and a help page. A sign-in without it is NORMAL.
 */
class TipsInfo() {
    var status = TipsStatus.NORMAL
    var days = 0
    var text = ""
    var helpUrl = ""

    constructor(element: JsonElement) : this() {
        val obj = element.jsonObject
        status = TipsStatus.getEnumByValue(obj["status"]?.jsonPrimitive?.contentOrNull ?: "normal")
        days = obj["days"]?.jsonPrimitive?.intOrNull ?: 0
        text = obj["text"]?.jsonPrimitive?.contentOrNull ?: ""
        helpUrl = obj["helpUrl"]?.jsonPrimitive?.contentOrNull ?: ""
    }
}
