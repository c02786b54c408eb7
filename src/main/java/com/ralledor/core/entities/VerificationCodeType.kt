package com.ralledor.core.entities

/**
 * What an e-mailed verification code is for, sent as "verificationCodeType".
 */
enum class VerificationCodeType(val typeName: String) {
    LOGIN("login"),
    BIND("bind")
}
