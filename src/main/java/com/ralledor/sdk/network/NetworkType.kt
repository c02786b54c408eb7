/*
 * Connection categories produced by NetUtils when it classifies the network.
 */
package com.ralledor.sdk.network

internal enum class NetworkType {
    UNKNOWN,
    WIFI,
    DATA2G,
    DATA3G,
    DATA4G,
    DATA5G,
}
