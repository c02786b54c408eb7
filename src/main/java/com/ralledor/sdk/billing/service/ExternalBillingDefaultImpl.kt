/*
 * Concrete handler with no overrides, so every openExternalBilling call is rejected.
 */
package com.ralledor.sdk.billing.service

class ExternalBillingDefaultImpl: ExternalBillingAbstract() {

}
