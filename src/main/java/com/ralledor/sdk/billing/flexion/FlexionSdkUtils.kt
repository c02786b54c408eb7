/*
 * Starts the optional Flexion SDK by reflection, only for packages whose sCode is "flexion" and
 * only when that SDK class can be found.
 */
package com.ralledor.sdk.billing.flexion

import android.content.Context
import com.ralledor.core.logging.mdebug
import com.ralledor.core.utils.Promise
import com.ralledor.sdk.billing.BillingManager
import com.ralledor.sdk.common.core.reflection.ClazzUtil
import com.ralledor.sdk.common.entity.PackageSettings

object FlexionSdkUtils {

    /**
     * Returns an instance of the SDK class, or null when the app is not a Flexion build or the
     * class is absent; callers only test the result against null.
     */
    private fun isAvailable(): Any? {
        val sCode = PackageSettings.get("sCode")
        if("flexion" != sCode) {
            mdebug("FlexionSdkUtils -> isAvailable: Not Flexion app, appCode: $sCode")
            return null
        }
        if(ClazzUtil.checkClazz(BillingManager.BILLING_SDK_FLEXION)){
            return ClazzUtil.invokeClass(BillingManager.BILLING_SDK_FLEXION)
        }
        return null
    }

    /**
     * Calls the SDK class's static init(Context) by reflection; when isAvailable gives null, no
     * call is made and null is returned.
     */
    fun init(context: Context): Promise<Unit>? =
        if(isAvailable() != null){
            ClazzUtil.invokeStaticMethod<Promise<Unit>>(
                BillingManager.BILLING_SDK_FLEXION, "init",
                arrayOf(context), arrayOf(Context::class.java)
            )
        }else {
            null
        }

}
