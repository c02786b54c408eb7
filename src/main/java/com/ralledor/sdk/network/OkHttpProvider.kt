package com.ralledor.sdk.network

import com.ralledor.sdk.network.doh.DohProvider
import okhttp3.OkHttpClient

/**
 * The two clients FuelHttpEngine switches between. The DNS-over-HTTPS one is only built when it
 * is first asked for, after a DNS failure.
 */
internal object OkHttpProvider {
    val normalClient: OkHttpClient by lazy { OkHttpClient() }

    val dohClient: OkHttpClient
        get() = DohProvider.okHttpClient
}
