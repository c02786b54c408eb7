/*
 * Sends ad-impression, custom and purchase events to Facebook App Events, through a logger built
 * on each call from NovaApplication's application. Each method does nothing while that application
 * is null. Each also catches and prints any Exception instead of throwing it, so logging failures
 * do not reach callers.
 */
package com.ralledor.sdk.track

import android.app.Application
import android.os.Bundle

import com.facebook.appevents.AppEventsConstants
import com.facebook.appevents.AppEventsLogger
import com.ralledor.core.logging.mdebug
import com.ralledor.core.logging.mwarning
import com.ralledor.sdk.common.core.runtime.NovaApplication

import java.math.BigDecimal
import java.util.Currency

/**
 * Facebook 事件上报
 */
object FacebookSdkManager {

    /**
     * 广告收入事件
     * @param price 金额
     * @param currency 币种
     */
    fun logAdRevenue(price: Double, currency: String) {
        // The price becomes the event's value to sum, and the ad type is always rewarded_video,
        // whatever ad produced the revenue.
        mdebug("Facebook 准备上报广告收入事件 $price $currency")
        try {
            NovaApplication.application?.let {
                val logger = AppEventsLogger.newLogger(it)
                val params = Bundle()
                params.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, currency)
                params.putString(AppEventsConstants.EVENT_PARAM_AD_TYPE, "rewarded_video")
                logger.logEvent(AppEventsConstants.EVENT_NAME_AD_IMPRESSION, price, params)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 上报事件
     * @param name 事件名称
     * @param params 自定义参数 （注：各渠道支持的数据类型不同，如果是基础数据类型则按对应类型上报，否则 toString）
     */
    fun logEvent(name: String, params: Map<String, Any>?) {
        try {
            NovaApplication.application?.let {
                val logger = AppEventsLogger.newLogger(it)
                val parameters = Bundle()
                if (params != null) for (param in params) {
                    val value = param.value
                    // Supported primitives keep their own Bundle type, while Boolean and Char
                    // become strings, so true is sent as "true".
                    when (value) {
                        is String -> parameters.putString(param.key, value)
                        is Boolean -> parameters.putString(param.key, value.toString()) // 此渠道无法上报Boolean型参数，所以转String
                        is Int -> parameters.putInt(param.key, value)
                        is Long -> parameters.putLong(param.key, value)
                        is Char -> parameters.putString(param.key, param.value.toString()) // Char 当String处理
                        is Float -> parameters.putFloat(param.key, value)
                        is Double -> parameters.putDouble(param.key, value)
                        else -> {
                            // Any other value is sent as its toString. The warning fires only if
                            // toString itself throws, and then that key is left out.
                            try {
                                parameters.putString(
                                    param.key,
                                    param.value.toString()
                                ) // 除以上类型外，其他数据类型一律转String
                            } catch (e: Exception) {
                                mwarning(
                                    "LogEvent",
                                    "向Facebook上报${name}时，键(${param.key})对应的值(value)不是基础数据类型，上报时将被舍弃"
                                )
                            }
                        }
                    }
                }
                // The debug line is written only after the event has been handed to the logger.
                logger.logEvent(name, parameters)
                mdebug("Facebook 准备上报事件：$name")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 内购收入事件
     * @param price 金额
     * @param currency 币种
     * @param orderId 订单号
     */
    fun logRevenue(price: Double, currency: String, orderId: String) {
        mdebug("Facebook 准备上报内购收入事件 $price $currency")
        try {
            NovaApplication.application?.let {
                val logger = AppEventsLogger.newLogger(it)
                val params = Bundle()
                params.putString(AppEventsConstants.EVENT_PARAM_ORDER_ID, orderId)
                // Currency.getInstance throws on a code that is not a valid ISO 4217 code. The
                // outer catch prints that, and no purchase is logged. The order id goes in the
                // params bundle.
                logger.logPurchase(
                    BigDecimal(price),
                    Currency.getInstance(currency),
                    params
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
