/*
 * Key-value storage that can also write, delete and list its keys.
 */
package com.ralledor.core.storage

interface MutableKVStorage : ReadonlyKVStorage {
    fun set(key: String, data: String)

    fun remove(key: String)

    fun allKeys(): Array<String>
}
