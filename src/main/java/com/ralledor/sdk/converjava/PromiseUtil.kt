package com.ralledor.sdk.converjava

import com.ralledor.core.utils.PromiseInterface

/** Turns NovaKit's promises into NovaKitCallback calls for NovaKitJava. */
object PromiseUtil {
    /**
     * Each callback method is attached to the promise itself, in this order, so a throwing
     * onSuccess does not also reach onFailure.
     */
    fun <T> convertCallback(promise: PromiseInterface<T>, callback: NovaKitCallback<T>) {
        promise.then { callback.onSuccess(it) }
        promise.otherwise { callback.onFailure(it) }
        promise.eventually { callback.eventually() }
    }
}
