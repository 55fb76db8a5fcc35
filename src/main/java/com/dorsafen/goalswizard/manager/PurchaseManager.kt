/*
 * Wraps one Play Billing client: connect opens it, getSkuDetailsList turns the store's details for
 * the four plan ids into SubscriptionModels, subscribe launches a purchase, and restore looks up
 * owned purchases. Every result goes to the one listener, so setListener should come first.
 */
package com.dorsafen.goalswizard.manager

import android.content.Context
import androidx.fragment.app.FragmentActivity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.SkuDetails
import com.dorsafen.goalswizard.ApplicationUtil
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.datamodels.SubscriptionModel
import com.dorsafen.goalswizard.datamodels.SubscriptionPlan
import com.dorsafen.goalswizard.wizard.database.models.LimitedOffer

/**
 * The app's side of Play Billing: the plans on sale (the onboarding screens sell them under their own "On_" product
 * ids), buying one and restoring what was bought. Results come back through the listener.
 */
class PurchaseManager(private val context: Context) {

    interface PurchaseManagerListener {
        fun getPurchasableCompleted(plans: List<SubscriptionModel>, limitedOffer: LimitedOffer?)
        fun purchaseFlowInitiated(success: Boolean)
        fun purchaseCompleted(success: Boolean, message: String)
        fun restoreCompleted(success: Boolean, message: String)
    }

    /**
     * Only one listener is kept; with none set, results are dropped.
     */
    private var listener: PurchaseManagerListener? = null
    /**
     * Read each time plans() builds its keys, so it must be set before getSkuDetailsList.
     */
    private var prefix = ""
    private var specialOffersEnabled = true
    var skuDetailsList: List<SkuDetails> = listOf()
        private set
    var availableOffers: List<SubscriptionModel> = listOf()
        private set

    /**
     * Built once per manager; its listener is the only path to purchaseCompleted.
     */
    private val billingClient = BillingClient.newBuilder(context)
        .setListener { result, purchases ->
            val success = result.responseCode == BillingClient.BillingResponseCode.OK && !purchases.isNullOrEmpty()
            listener?.purchaseCompleted(success, message(success))
        }
        .enablePendingPurchases()
        .build()

    fun setListener(listener: PurchaseManagerListener) {
        this.listener = listener
    }

    fun setOnBoardingPrefix(prefix: String) {
        this.prefix = prefix
    }

    fun disableSpecialOffers(enabled: Boolean) {
        specialOffersEnabled = enabled
    }

    /** Connects to the store; [callback] tells whether it is reachable. */
    fun connect(callback: (Boolean) -> kotlin.Unit) {
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // Only setup is reported; after a later disconnect, callback is not called again
                // and nothing reconnects.
                callback(billingResult.responseCode == BillingClient.BillingResponseCode.OK)
            }

            override fun onBillingServiceDisconnected() {}
        })
    }

    fun disconnect() {
        billingClient.endConnection()
    }

    private fun plans(): Map<String, SubscriptionPlan> {
        val strings = ApplicationUtil.string
        // Keys are the prefix plus each id string, e.g. prefix "On_" and the monthly id give "On_"
        // followed by that id; equal keys would keep only the last plan.
        return mapOf(
            prefix + strings.subscriptionProVersion1M to SubscriptionPlan.Monthly,
            prefix + strings.subscriptionProVersion1Y to SubscriptionPlan.Yearly,
            prefix + strings.subscriptionPremiumVersion to SubscriptionPlan.Premium,
            prefix + strings.subscriptionPremiumVersionNew to SubscriptionPlan.PremiumBase
        )
    }

    /** Loads the plans on sale and hands them to the listener. */
    fun getSkuDetailsList() {
        val plans = plans()
        billingClient.querySkuDetailsAsync(plans.keys.toList()) { _, details ->
            skuDetailsList = details
            // Details whose sku matches no key are dropped; the rest keep the store's order.
            availableOffers = details.mapNotNull { sku -> plans[sku.sku]?.let { SubscriptionModel(it, sku) } }
            // The offer argument is always null from this call.
            listener?.getPurchasableCompleted(availableOffers, null)
        }
    }

    fun subscribe(model: SubscriptionModel, activity: FragmentActivity) {
        val result = billingClient.launchBillingFlow(activity, model.skuDetails)
        // Tells only whether the purchase screen opened; the outcome arrives later as
        // purchaseCompleted.
        listener?.purchaseFlowInitiated(result.responseCode == BillingClient.BillingResponseCode.OK)
    }

    fun restore() {
        billingClient.queryPurchasesAsync { result, purchases ->
            val success = result.responseCode == BillingClient.BillingResponseCode.OK && purchases.isNotEmpty()
            listener?.restoreCompleted(success, message(success))
        }
    }

    private fun message(success: Boolean): String =
        context.getString(if (success) R.string.ok else R.string.something_went_wrong)
}
