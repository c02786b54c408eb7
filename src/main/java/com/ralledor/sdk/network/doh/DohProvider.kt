/*
 * Builds on first use one shared OkHttpClient that resolves host names through DNS over HTTPS
 * rather than the system resolver. A DnsOverHttps resolver goes into the client, along with an
 * event listener that logs DNS and DoH activity and a DohProviderInterceptor. If building throws,
 * the error is logged and FuelHttpEngine.setHttpClient(false) is called instead.
 */
package com.ralledor.sdk.network.doh

import com.ralledor.core.logging.mdebug
import com.ralledor.sdk.network.FuelHttpEngine
import java.io.IOException
import java.net.InetAddress
import okhttp3.Call
import okhttp3.EventListener
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.dnsoverhttps.DnsOverHttps

object DohProvider {
    class DohEventListener : EventListener() {
        override fun callFailed(call: Call, ioe: IOException) {
            // Only requests whose URL contains "dns-query" are logged here, so failures of other
            // calls are ignored.
            if (call.request().url.toString().contains("dns-query")) {

                mdebug("DoH callStart: ${call.request().url}，ioe：${ioe.message}")
            }
        }

        override fun callStart(call: Call) {
            if (call.request().url.toString().contains("dns-query")) {
                mdebug("DoH callStart: ${call.request().url}")
            }
        }

        /**
         * Called after the client resolves a host through the configured Dns, here the DoH
         * resolver, with every address it returned.
         */
        override fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress>) {
            mdebug("DoH -> DNS End: " + domainName + " result=" + inetAddressList + " ")
        }

        override fun dnsStart(call: Call, domainName: String) {
            mdebug("DoH -> DNS Start: " + domainName + " path: " + call.request().url.encodedPath)
        }
    }

    /**
     * Kotlin's default lazy is synchronized, so the block runs once even when several threads read
     * the property first at the same time.
     */
    val okHttpClient: OkHttpClient by lazy {
        try {
            // The bootstrap addresses let the resolver reach its own host without asking the
            // system DNS for that name first.
            val dns = DnsOverHttps.Builder().client(OkHttpClient())
                .url("https://route53resolver.amazonaws.com/dns-query".toHttpUrl())
                .bootstrapDnsHosts(
                    InetAddress.getByName("166.117.18.179"),
                    InetAddress.getByName("76.223.44.46")
                )
                .build()
            // Turning off retryOnConnectionFailure makes connection failures reach the caller
            // rather than being retried quietly.
            OkHttpClient.Builder()
                .dns(dns)
                .eventListenerFactory { DohEventListener() }
                .addInterceptor(DohProviderInterceptor())
                .retryOnConnectionFailure(false)
                .build()
        } catch (e: Exception) {
            // The catch branch's last expression supplies the lazy value when building fails.
            mdebug("DohProvider -> okHttpClient -> Exception: ${e.message} -> change back to normal client")
            FuelHttpEngine.setHttpClient(false)
        }

    }
}
