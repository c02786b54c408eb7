/*
 * Runs one purchase through the SDK core inside a blank activity and reports the outcome to
 * whoever called startSelf. startSelf stores a fresh promise in the companion object, then
 * launches the activity with the product id and extension as extras. onCreate starts the purchase
 * and settles that stored promise from the core's result. A second startSelf replaces the stored
 * promise, so only the latest caller is notified.
 */
package com.ralledor.sdk.billing

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.ralledor.core.logging.mdebug
import com.ralledor.core.payment.entities.PurchaseEvent
import com.ralledor.core.payment.entities.PurchaseResult
import com.ralledor.core.utils.Promise
import com.ralledor.core.utils.PromiseInterface
import com.ralledor.sdk.R
import com.ralledor.sdk.common.bridge.AdapterUtil
import com.ralledor.sdk.common.ui.base.BaseActivity

class PamentCallActivity: BaseActivity() {
    private var productId = ""
    private var ext = ""

    companion object{
        private var activityPromise: Promise<PurchaseResult>? = null

        fun startSelf(activity: Activity, productId: String, extensionParam: String?): PromiseInterface<PurchaseResult>{
            activityPromise = Promise()
            activity.startActivity(Intent().setClass(activity, PamentCallActivity::class.java).putExtra("gameProductId", productId).putExtra("gameExtension", extensionParam))
            return activityPromise!!
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without an initialized core, the caller's promise is rejected and the activity closes
        // before any layout is set.
        if(!AdapterUtil.isSdkCoreInit){
            activityPromise?.reject(Throwable("Sdk Core is null"))
            finish()
            return
        }
        // Bundle.getString returns the "" default when the key is absent or maps to null, as it
        // does when startSelf gets a null extensionParam.
        productId = intent.extras?.getString("gameProductId", "")!!
        ext = intent.extras?.getString("gameExtension", "")!!
        setContentView(R.layout.common_empty)
        isShowLoadingOverlay(true)
        // The purchase is requested with PurchaseEvent.DELIVERED while the loading overlay covers
        // the empty layout.
        val promise = AdapterUtil.sdkCore!!.purchase(productId, ext, PurchaseEvent.DELIVERED)
        promise.then {
            activityPromise?.resolve(it)
        }
        promise.otherwise {
            mdebug("PaymentCallActivity -> purchase -> fail -> ${it.message}")
            activityPromise?.reject(it)
        }
        // Hides the overlay and closes the activity once the purchase promise settles.
        promise.eventually {
            isShowLoadingOverlay(false)
            finish()
        }
    }

}
