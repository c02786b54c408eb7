/*
 * Session storage that keeps nothing: writes and removals are dropped, every get returns an empty
 * string and allKeys is always empty.
 */
package com.ralledor.sdk.common.core.storage

import com.ralledor.core.storage.MutableKVStorage

class SessionMutableKVStorage : MutableKVStorage {

    override fun get(key: String): String {
        return ""
    }

    override fun set(key: String, data: String) {
    }

    override fun remove(key: String) {
    }

    override fun allKeys(): Array<String> {
        return emptyArray()
    }
}
