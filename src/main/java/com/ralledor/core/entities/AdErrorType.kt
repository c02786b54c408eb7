package com.ralledor.core.entities

/**
 * How showing an ad ended; its name is the code of the AdErrorReason a failure rejects with.
 */
enum class AdErrorType {
    NoError,
    ADNotReady,
    ADShowing,
    InternalError,
    MediationError
}
