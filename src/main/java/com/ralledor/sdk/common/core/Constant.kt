/*
 * Holds shared SDK constants: a default storage file name, result codes 200, 201 and 202 for
 * success, failure and cancel, log tags and the version.
 */
package com.ralledor.sdk.common.core

class Constant {
    companion object {
        const val ANDROID_SHARED_DEFAULT_FILE_NAME: String = "sdkShared"


        const val SUCCESS: Int = 200

        const val FAIL: Int = 201

        const val CANCEL: Int = 202

        const val PRODUCTION_TAG: String = "Sdk"

        const val SANDBOX_TAG: String = "Sdk-SandBox"

        const val SDK_VERSION: String = "7.1.0"
    }
}
