// Stand-in for Google Play Billing (com.android.billingclient:billing), which is not served here. There is no store
// on this machine: a connection always finishes BILLING_UNAVAILABLE, so nothing can be bought or restored and every
// account stays on its plan (new ones on Free). Only the members PurchaseManager calls.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context

class BillingResult(val responseCode: Int, val debugMessage: String = "")

/** A product the store offers. */
class SkuDetails(val sku: String, val price: String, val freeTrialPeriod: String = "", val introductoryPrice: String = "")

class Purchase(val skus: List<String>)

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener?) {

    object BillingResponseCode {
        const val OK = 0
        const val BILLING_UNAVAILABLE = 3
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun enablePendingPurchases() = this
        fun build() = BillingClient(listener)
    }

    fun startConnection(listener: BillingClientStateListener) {
        listener.onBillingSetupFinished(BillingResult(BillingResponseCode.BILLING_UNAVAILABLE, "No store on this device"))
    }

    fun endConnection() {}

    /** Answers with no products. */
    fun querySkuDetailsAsync(skus: List<String>, listener: (BillingResult, List<SkuDetails>) -> Unit) {
        listener(BillingResult(BillingResponseCode.BILLING_UNAVAILABLE), listOf())
    }

    fun launchBillingFlow(activity: Activity, skuDetails: SkuDetails): BillingResult {
        val result = BillingResult(BillingResponseCode.BILLING_UNAVAILABLE)
        listener?.onPurchasesUpdated(result, null)
        return result
    }

    /** Answers with no purchases. */
    fun queryPurchasesAsync(listener: (BillingResult, List<Purchase>) -> Unit) {
        listener(BillingResult(BillingResponseCode.BILLING_UNAVAILABLE), listOf())
    }

    companion object {
        fun newBuilder(context: Context) = Builder()
    }
}
