package com.ralledor.core.entities

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** The agreement pages' URLs, one for each AgreementType; "" when the server sends none. */
@Serializable
data class DynamicTerms(
    val userAgreement: String = "",
    val privacyAgreement: String = "",
) {
    // Read from the "dynamicTerms" object of the configurations or common configs.
    constructor(element: JsonElement) : this(
        element.jsonObject["userAgreement"]?.jsonPrimitive?.contentOrNull ?: "",
        element.jsonObject["privacyAgreement"]?.jsonPrimitive?.contentOrNull ?: "",
    )
}
