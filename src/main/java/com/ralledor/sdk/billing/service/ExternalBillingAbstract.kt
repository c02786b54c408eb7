/*
 * Base for external billing handlers; unless a subclass overrides it, openExternalBilling returns
 * an already rejected promise.
 */
package com.ralledor.sdk.billing.service

import com.ralledor.core.payment.entities.PurchaseResult
import com.ralledor.core.utils.Promise

abstract class ExternalBillingAbstract {

    open fun openExternalBilling(billingType: Int, linkType: Int, linkUri: String): Promise<PurchaseResult>{
        return Promise.rejectedPromise(Throwable("Not implement openExternalBilling"))
    }

}
