package com.ralledor.core.utils

object PlaceHolderUtil {
    private val placeholder = Regex("\\{(\\w+)\\}")

    /**
     * Fills each {key} in text in one pass, from tokens["{key}"] or else tokens["key"]; a
     * placeholder with no token stays as it is, and a value is never filled in turn. For example
     * "https://pay/?t={externalToken}" with {"{externalToken}": "abc"} gives "https://pay/?t=abc".
     */
    fun replacePlaceholders(text: String, tokens: Map<String, String>): String =
        placeholder.replace(text) { tokens[it.value] ?: tokens[it.groupValues[1]] ?: it.value }
}
