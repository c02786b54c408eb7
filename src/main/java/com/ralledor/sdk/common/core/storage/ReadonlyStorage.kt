/*
 * Answers read-only key lookups from PackageSettings and offers no write path.
 */
package com.ralledor.sdk.common.core.storage

import com.ralledor.core.storage.ReadonlyKVStorage
import com.ralledor.sdk.common.entity.PackageSettings

class ReadonlyStorage : ReadonlyKVStorage {


    override fun get(key: String): String {
        return PackageSettings.get(key)
    }
}
