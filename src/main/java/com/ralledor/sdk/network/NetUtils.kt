/*
 * Reports the device's connection kind, its first non-loopback IP address and its mobile operator
 * code, using Android system services. All the helpers sit in the companion and read services from
 * AdapterUtil.application. getNetworkTypeString checks for Wi-Fi first, then maps the active
 * network's subtype to a mobile generation, and finally to a label.
 */
package com.ralledor.sdk.network

import android.content.Context
import android.net.ConnectivityManager
import android.telephony.TelephonyManager
import com.ralledor.core.logging.mwarning
import com.ralledor.sdk.common.bridge.AdapterUtil
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketException
import java.util.Enumeration

class NetUtils(val context: Context) {
    companion object {
        /**
         * Both services are fetched when the companion is first touched, so
         * AdapterUtil.application must already be set by then.
         */
        private val telephonyManager =
            AdapterUtil.application.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

        private val connectivityManager =
            AdapterUtil.application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        /**
         * Returns the subtype only for a network that is both available and connected; otherwise
         * it returns null, which the caller then maps to UNKNOWN.
         */
        private fun getNetWorkClass(): Int? {
            val network = connectivityManager.activeNetworkInfo
            if (network != null && network.isAvailable && network.isConnected) {
                return network.subtype
            }
            return null
        }

        /**
        获取联网方式
         */
        private fun getNetworkType(): NetworkType {
            // Wi-Fi wins before the subtype is read. For example, a connected Wi-Fi network
            // returns WIFI, while a mobile network with subtype NETWORK_TYPE_LTE returns DATA4G.
            if (getWifiAvailable()) return NetworkType.WIFI
            val netType: Int? = getNetWorkClass()
            //2g
            if (netType == TelephonyManager.NETWORK_TYPE_GPRS
                || netType == TelephonyManager.NETWORK_TYPE_EDGE
                || netType == TelephonyManager.NETWORK_TYPE_1xRTT
                || netType == TelephonyManager.NETWORK_TYPE_CDMA
                || netType == TelephonyManager.NETWORK_TYPE_IDEN
            ) {
                return NetworkType.DATA2G
            }

            //3g
            if (netType == TelephonyManager.NETWORK_TYPE_UMTS
                || netType == TelephonyManager.NETWORK_TYPE_EVDO_0
                || netType == TelephonyManager.NETWORK_TYPE_EVDO_A
                || netType == TelephonyManager.NETWORK_TYPE_HSDPA
                || netType == TelephonyManager.NETWORK_TYPE_HSUPA
                || netType == TelephonyManager.NETWORK_TYPE_HSPA
                || netType == TelephonyManager.NETWORK_TYPE_EVDO_B
                || netType == TelephonyManager.NETWORK_TYPE_EHRPD
                || netType == TelephonyManager.NETWORK_TYPE_HSPAP
            ) {
                return NetworkType.DATA3G
            }

            //4g
            if (netType == TelephonyManager.NETWORK_TYPE_LTE) {
                return NetworkType.DATA4G
            }

            //5g
            if (netType == TelephonyManager.NETWORK_TYPE_NR) {
                return NetworkType.DATA5G
            }
            return NetworkType.UNKNOWN
        }

        private fun getWifiAvailable(): Boolean {
            val manager =
                AdapterUtil.application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            //获取代表联网状态的NetWorkInfo对象
            val info = manager.activeNetworkInfo
            // Only a connected network of type TYPE_WIFI counts; a Wi-Fi network that is merely
            // available returns false.
            return info != null && info.isConnected && info.type == ConnectivityManager.TYPE_WIFI
        }
        /**
        获取本地IP
         */
        fun getLocalIp():String{
            // Returns the first non-loopback address in enumeration order, which may be IPv6 or
            // link-local. It returns an empty string when nothing is found or when a
            // SocketException occurs.
            try {
                val networkInterfaces: Enumeration<NetworkInterface>  = NetworkInterface.getNetworkInterfaces()
                while (networkInterfaces.hasMoreElements()) {
                    val networkInterface: NetworkInterface = networkInterfaces.nextElement()
                    val inetAddresses: Enumeration<InetAddress> = networkInterface.getInetAddresses()
                    while (inetAddresses.hasMoreElements()) {
                        val inetAddress: InetAddress = inetAddresses.nextElement()
                        if (!inetAddress.isLoopbackAddress()) {
                            return inetAddress.getHostAddress() ?: ""
                        }
                    }
                }
            } catch (e: SocketException) {
                mwarning("NetUtils -> localIP -> Exception -> $e")
            }
            return ""
        }

        /**
        获取运营商
         */
        fun getSimNetworkOperator(): String {
            // Returns the numeric operator code that TelephonyManager reports for the registered
            // network.
            return telephonyManager.networkOperator
        }

        fun getNetworkTypeString(): String {
            // Each enum value maps to a fixed label, and the else branch covers UNKNOWN.
            when (getNetworkType()) {
                NetworkType.WIFI -> return "WIFI"
                NetworkType.DATA2G -> return "2G"
                NetworkType.DATA3G -> return "3G"
                NetworkType.DATA4G -> return "4G"
                NetworkType.DATA5G -> return "5G"
                else -> return  "WIFI"
            }
        }
    }

}
