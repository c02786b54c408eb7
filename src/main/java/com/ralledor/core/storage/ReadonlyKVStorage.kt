package com.ralledor.core.storage

interface ReadonlyKVStorage {
    /** An absent key reads as "". */
    fun get(key: String): String
}
