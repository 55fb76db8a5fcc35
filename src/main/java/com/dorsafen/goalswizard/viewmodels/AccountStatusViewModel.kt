/*
 * Connects subscription screens to one PurchaseManager: it receives the manager's callbacks as
 * PurchaseManagerListener and passes results on through LiveData fields and lambdas that callers
 * set. initialize must run first, because the other methods use the lateinit purchaseManager. The
 * purchase, purchase-initiated and restore lambdas must be set before their callbacks arrive.
 * Loading plans runs connect, then getSkuDetailsList, then getPurchasableCompleted, which posts
 * the plans and starts or stops a one-second limited-offer countdown. Subscribing and restoring
 * each connect first and report a failed connection themselves.
 */
package com.dorsafen.goalswizard.viewmodels

import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.CountDownTimer
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.dorsafen.goalswizard.ApplicationUtil
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.datamodels.SubscriptionModel
import com.dorsafen.goalswizard.datamodels.SubscriptionPlan
import com.dorsafen.goalswizard.manager.PrefManager
import com.dorsafen.goalswizard.manager.PurchaseManager
import com.dorsafen.goalswizard.ui.showDialog
import com.dorsafen.goalswizard.wizard.WizardException
import com.dorsafen.goalswizard.wizard.database.models.LimitedOffer

class AccountStatusViewModel(val app: Application) : AndroidViewModel(app),
    PurchaseManager.PurchaseManagerListener {
    private lateinit var purchaseManager: PurchaseManager
    var isSubscriptionsLoaded = false
    private lateinit var purchaseInitiatedListener: () -> Unit
    private lateinit var purchaseListener: (Boolean, String) -> Unit
    val subPlansListLiveData = MutableLiveData<List<SubscriptionModel>>()
    val limitedOfferLiveData = MutableLiveData<LimitedOffer?>()
    /**
     * This is non-null only while a countdown runs. Both starting and ending check it, so at most
     * one timer exists at a time.
     */
    private var limitedOfferTimer: CountDownTimer? = null
    /**
     * Holds the remaining offer time in whole seconds, and 0 once the offer ends.
     */
    val countDownTimerLiveData = MutableLiveData<Long>()
    val isSpecialOfferAvailable = MutableLiveData<Boolean>()
    /**
     * skuPriceBundle uses the first three product IDs both to look up prices and as bundle keys.
     */
    val subscription_pro_version_1_m = ApplicationUtil.string.subscriptionProVersion1M
    val subscription_pro_version_1_y = ApplicationUtil.string.subscriptionProVersion1Y
    val subscription_premium_version = ApplicationUtil.string.subscriptionPremiumVersion
    val subscription_premium_version_new = ApplicationUtil.string.subscriptionPremiumVersionNew

    fun initialize(context: Context, isOnBoarding: Boolean = false) {
        purchaseManager = PurchaseManager(context)
        purchaseManager.setListener(this)
        if (isOnBoarding) {
            purchaseManager.setOnBoardingPrefix("On_")
        } else {
            purchaseManager.setOnBoardingPrefix("")
        }
    }

    /**
     * Maps each ID to its formatted price from the SKU details loaded so far. An ID not yet loaded
     * maps to an empty string, so a call made before loading finishes yields three empty prices.
     */
    fun skuPriceBundle(): Bundle {
        var priceM = purchaseManager.skuDetailsList.firstOrNull() {
            it.sku == subscription_pro_version_1_m
        }?.price ?: ""
        var priceY = purchaseManager.skuDetailsList.firstOrNull() {
            it.sku == subscription_pro_version_1_y
        }?.price ?: ""
        var priceFM = purchaseManager.skuDetailsList.firstOrNull() {
            it.sku == subscription_premium_version
        }?.price ?: ""
        return bundleOf(
            subscription_pro_version_1_m to priceM,
            subscription_pro_version_1_y to priceY,
            subscription_premium_version to priceFM
        )
    }

    /**
     * Details are requested only after a successful connect. A failed connect posts nothing, and
     * isSubscriptionsLoaded stays false.
     */
    fun getPurchasableSubscriptions() {
        purchaseManager.connect {
            if (it) purchaseManager.getSkuDetailsList()
        }
    }

    override fun getPurchasableCompleted(
        plans: List<SubscriptionModel>,
        limitedOffer: LimitedOffer?
    ) {
        isSubscriptionsLoaded = true
        subPlansListLiveData.postValue(plans)
        isSpecialOfferAvailable.postValue(limitedOffer != null)
        availableLimitedTimeOffer(limitedOffer)
    }

    /**
     * This acts only while a timer exists, so a repeated call does nothing.
     */
    private fun limitedTimeOfferTimeEnds() {
        limitedOfferTimer?.let {
            it.cancel()
            limitedOfferTimer = null
            purchaseManager.disableSpecialOffers(false)
            countDownTimerLiveData.postValue(0)
        }
    }

    /**
     * A present offer starts a countdown over its duration unless one is already running. A null
     * offer ends any running countdown.
     */
    private fun availableLimitedTimeOffer(limitedOffer: LimitedOffer?) {
        limitedOffer?.let {
            if (limitedOfferTimer == null) {
                limitedOfferTimer =
                    object : CountDownTimer(it.duration, 1000) {
                        override fun onTick(millisUntilFinished: Long) {
                            countDownTimerLiveData.postValue(millisUntilFinished / 1000)
                        }

                        override fun onFinish() {
                            limitedTimeOfferTimeEnds()
                        }
                    }
                limitedOfferTimer?.start()
            }
            // Observers get the offer only when attempts exceed appears. For example, attempts 3
            // and appears 2 posts it once and saves appears as 3, so the same count is not posted
            // again.
            if (it.attempts > it.appears) {
                it.appears = it.attempts
                it.save()
                limitedOfferLiveData.postValue(it)
            }
        } ?: limitedTimeOfferTimeEnds()
    }

    fun limitedOfferTriggered() {
        // Observers next see null.
        limitedOfferLiveData.postValue(null)
    }

    fun setPurchaseFlowInitiatedListener(listener: () -> Unit) {
        purchaseInitiatedListener = listener
    }

    override fun purchaseFlowInitiated(success: Boolean) {
        // The success flag is ignored, so the listener fires on every initiated flow.
        purchaseInitiatedListener.invoke()
    }

    fun setPurchaseListener(listener: (Boolean, String) -> Unit) {
        purchaseListener = listener
    }

    override fun purchaseCompleted(success: Boolean, message: String) {
        // This is cleared on success and failure alike, before the listener runs.
        PrefManager.setPersonalGuidanceDatesWasShown(null)
        purchaseListener.invoke(success, message)
    }

    fun subscribe(plan: SubscriptionPlan, fragmentActivity: FragmentActivity) {
        try {
            purchaseManager.connect {
                // A failed connection shows a toast and goes no further.
                if (!it) {
                    Toast.makeText(
                        app.applicationContext, app.applicationContext.getString(R.string.please_connect_google_play), Toast.LENGTH_LONG
                    ).show()
                    return@connect
                }
                // Takes the first offer whose plan matches. With no match, nothing is bought and
                // no message is shown.
                val subscriptionModel = purchaseManager.availableOffers.firstOrNull() {
                    it.plan == plan
                }
                subscriptionModel?.let {
                    purchaseManager.subscribe(it, fragmentActivity)
                }
            }
        } catch (e: WizardException) {
            // 103: network unavailable
            if (e.code == 103) {
                // Only a WizardException thrown while this call runs is caught here. Other codes
                // are just printed.
                showDialog(
                    app.applicationContext,
                    app.applicationContext.getString(R.string.error_message_network_unavailable)
                )
            } else {
                e.printStackTrace()
            }
        }
    }

    /**
     * Must be set before restorePurchases, because both its failure path and restoreCompleted
     * invoke it.
     */
    private lateinit var restoreListener: (String) -> Unit

    fun setRestoreListener(listener: (String) -> Unit) {
        restoreListener = listener
    }

    fun restorePurchases() {
        purchaseManager.connect {
            if (it) {
                purchaseManager.restore()
            } else {
                // On a failed connection the listener gets a generic error string, and no restore
                // is attempted.
                restoreListener.invoke(
                    app.applicationContext.getString(R.string.something_went_wrong)
                )
            }
        }
    }

    override fun restoreCompleted(success: Boolean, message: String) {
        // The success flag is dropped, and only the message is passed on.
        restoreListener.invoke(message)
    }

    fun resetState() {
        // purchaseManager stays assigned after disconnecting.
        purchaseManager.disconnect()
    }
}
