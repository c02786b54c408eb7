/*
 * Picks and builds the billing implementations according to the package setting sCode, loading
 * store-specific classes by name through ClazzUtil. The in-app implementation is created once and
 * cached in a private field, while the external one is built afresh on each call. Unknown codes
 * fall back to default implementations. A known code whose class lookup yields null makes the
 * getter throw instead.
 */
package com.ralledor.sdk.billing

import com.ralledor.core.logging.mdebug
import com.ralledor.sdk.billing.service.ExternalBillingAbstract
import com.ralledor.sdk.billing.service.ExternalBillingDefaultImpl
import com.ralledor.sdk.billing.service.InAppBillingAbstract
import com.ralledor.sdk.billing.service.InAppBillingDefaultImpl
import com.ralledor.sdk.common.core.reflection.ClazzUtil
import com.ralledor.sdk.common.entity.PackageSettings

object BillingManager {
    const val BILLING_SDK_FLEXION           : String = "com.ralledor.sdk.flexion.FlexionSdk"
    const val BILLING_IN_APP_GOOGLE         : String = "com.ralledor.sdk.google.InAppBillingImpl"
    const val BILLING_IN_APP_FLEXION        : String = "com.ralledor.sdk.flexion.InAppBillingImpl"
    const val BILLING_EXTERNAL_GOOGLE       : String = "com.ralledor.sdk.google.ExternalBillingImpl"

    /**
     * Stays null until a getInstance call succeeds, so a lookup that throws is simply tried again
     * on the next call.
     */
    private var instance: InAppBillingAbstract? = null

    @Throws(Exception::class)
    fun getExternalBillingInstance(): ExternalBillingAbstract {
        val sCode         = PackageSettings.get("sCode")
        mdebug("AppFactory -> getExternalBillingInstance: $sCode")
        // For example, sCode "google" loads the class named by BILLING_EXTERNAL_GOOGLE; any other
        // value gets the default implementation, whose openExternalBilling always returns a
        // rejected promise.
        val clazz         = when(sCode){
            "google"      -> ClazzUtil.invokeClass(BILLING_EXTERNAL_GOOGLE)
            else          -> ExternalBillingDefaultImpl()
        }
        if (clazz == null) {
            throw Exception("Not support : $sCode")
        }

        // The cast throws ClassCastException if the loaded object is not an
        // ExternalBillingAbstract.
        return clazz as ExternalBillingAbstract
    }

    fun getInstance(): InAppBillingAbstract {

        instance?.let{
            return it
        }

        val sCode           = PackageSettings.get("sCode")

        mdebug("AppFactory -> $sCode")
        // Only "google" and "flexion" load classes by name; if the exception below is thrown,
        // instance is left unset.
        val clazz           = when(sCode){
            "google"        -> ClazzUtil.invokeClass(BILLING_IN_APP_GOOGLE)
            "flexion"       -> ClazzUtil.invokeClass(BILLING_IN_APP_FLEXION)
            else            -> InAppBillingDefaultImpl()
        }
        if (clazz == null) {
            throw Exception("Not support : $sCode")
        }

        instance            = clazz as InAppBillingAbstract
        return instance!!
    }
}
