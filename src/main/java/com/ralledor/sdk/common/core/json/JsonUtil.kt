package com.ralledor.sdk.common.core.json

import org.json.JSONObject

object JsonUtil {
    /** The object's top-level keys with their values as org.json holds them. */
    fun jsonObjectToMap(json: JSONObject): Map<String, Any> {
        val map = LinkedHashMap<String, Any>()
        for (key in json.keys()) {
            map[key] = json.get(key)
        }
        return map
    }
}
