/*
 * Stores string key-value pairs in both an MMKV instance and SharedPreferences, using the given
 * file name for each or their defaults when none is given. Writes and removals go to both stores,
 * while reads prefer MMKV and fall back to SharedPreferences. A store that cannot be obtained is
 * skipped rather than failing the call.
 */
package com.ralledor.sdk.common.core.storage

import android.content.Context
import android.content.SharedPreferences
import com.ralledor.core.logging.merror
import com.ralledor.core.storage.MutableKVStorage
import com.ralledor.sdk.common.core.Constant
import com.ralledor.sdk.common.core.runtime.NovaApplication
import com.tencent.mmkv.MMKV

class PersistentMutableKVStorage : MutableKVStorage {

    private var fileName: String? = null

    constructor()

    constructor(fileName: String) {
        this.fileName = fileName
    }

    private fun isFileNameInitialized(): Boolean {
        return this.fileName != null
    }

    /**
     * Returns null instead of throwing when MMKV cannot open the instance, so callers treat that
     * store as absent.
     */
    private fun getMMKV(): MMKV? {
        try {
            return if (isFileNameInitialized()) {
                MMKV.mmkvWithID(fileName!!)
            } else {
                NovaApplication.mmkvDefault
            }
        } catch (e: Exception) {
            merror("MMKV instance get failed: ${e.message}")
        }

        return null
    }

    private fun getSP(): SharedPreferences? {
        val fileName = if (isFileNameInitialized()) this.fileName!! else Constant.ANDROID_SHARED_DEFAULT_FILE_NAME
        // Null when no application is set, which makes reads return empty and writes skip this
        // store.
        return NovaApplication.application?.getSharedPreferences(fileName, Context.MODE_PRIVATE)
    }

    override fun get(key: String): String {
        val mmkv = this.getMMKV()
        // Checking containsKey first means a key held only in SharedPreferences is still found.
        if (mmkv != null && mmkv.containsKey(key)) {
            return mmkv.decodeString(key, "") ?: ""
        }

        val sp = this.getSP()
        return sp?.getString(key, "") ?: ""
    }

    override fun remove(key: String) {
        if (key.isEmpty()) {
            return
        }

        this.getMMKV()?.removeValueForKey(key)
        this.getSP()?.let { sp ->
            val editor = sp.edit()
            editor.remove(key)
            editor.apply()
        }
    }

    override fun set(key: String, data: String) {
        if (key.isEmpty()) {
            return
        }

        this.getMMKV()?.encode(key, data)
        this.getSP()?.let { sp ->
            val editor = sp.edit()
            editor.putString(key, data)
            editor.apply()
        }
    }


    override fun allKeys(): Array<String> {
        return try {
            // Keys come from MMKV alone, and SharedPreferences is consulted only when MMKV has
            // none, so the two key sets are never merged.
            var keys = this.getMMKV()?.allKeys() ?: emptyArray()
            if (keys.isEmpty()) {
                keys = this.getSP()?.all?.keys?.toTypedArray() ?: emptyArray()
            }

            keys
        } catch (e: Exception) {
            merror(e.message ?: "MMKV get all key failed")
            emptyArray()
        }
    }

}
