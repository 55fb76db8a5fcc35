package com.dorsafen.goalswizard.datamodels

import com.android.billingclient.api.SkuDetails

/** A plan the store offers: its product, whether it starts with a free trial, and whether it is a limited-time offer. */
class SubscriptionModel(
    val plan: SubscriptionPlan,
    val skuDetails: SkuDetails,
    private val specialOffer: Boolean = false
) {
    fun isFreeTrial(): Boolean = skuDetails.freeTrialPeriod.isNotEmpty()

    fun isSpecialOffer(): Boolean = specialOffer
}
