package com.ralledor.sdk.network

import com.github.kittinunf.fuel.core.requests.CancellableRequest
import com.ralledor.core.utils.Waitable

/** The Waitable of one Fuel request: await returns once its response has arrived. */
internal class FuelBlockingHelper(private val request: CancellableRequest) : Waitable() {
    override fun await() {
        super.await()
        request.join()
    }
}
