package com.ralledor.sdk.converjava

/**
 * How a Java caller of NovaKitJava hears a NovaKit promise settle: onSuccess with the value or
 * onFailure with the reason, then eventually on either outcome.
 */
interface NovaKitCallback<T> {
    fun onSuccess(value: T)

    fun onFailure(throwable: Throwable)

    fun eventually()
}
