package com.ralledor.sdk.common.core.runtime

/**
 * The RC4 cipher behind ToolFunctionInterface.rc4. This build does not provide it: no working
 * cipher for the project's hidden strings is written here, and nothing calls rc4 so far.
 */
object RC4Util {
    fun encrypt(key: String, str: String): ByteArray =
        throw UnsupportedOperationException("RC4 is not provided in this build")
}
