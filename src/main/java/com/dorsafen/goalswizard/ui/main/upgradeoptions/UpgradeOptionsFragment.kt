/*
 * Shows the in-app upgrade screen that offers two subscription plans, loads their prices and
 * starts a purchase when a plan button is tapped. onCreate records where the screen was opened
 * from, sends the impression event and asks the account view model for the purchasable
 * subscriptions. When the price list arrives, updatePrices fills skuMap, and the click listener
 * reads that map to tag analytics and choose the plan. The view model's callbacks then close the
 * progress dialog and show the result. Every close path ends in removeUpgradeOptionsPage, and
 * onDestroy finishes onboarding if needed and resets the view model state.
 */
package com.dorsafen.goalswizard.ui.main.upgradeoptions

import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.activityViewModels
import com.singular.sdk.Singular
import com.dorsafen.goalswizard.ApplicationUtil
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.UpgradeOptionsFragmentBinding
import com.dorsafen.goalswizard.datamodels.SubscriptionModel
import com.dorsafen.goalswizard.datamodels.SubscriptionPlan
import com.dorsafen.goalswizard.dialogs.ProgressBarDialogFragment
import com.dorsafen.goalswizard.manager.PrefManager
import com.dorsafen.goalswizard.onboardingCompletedAnalytics
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.ui.main.coachmarks.CoachMarkController
import com.dorsafen.goalswizard.utils.AnalyticsUtils
import com.dorsafen.goalswizard.viewmodels.AccountStatusViewModel
import org.json.JSONObject

/**
 * The false passed to BaseFragment is kept as given; its meaning lies in BaseFragment.
 */
class UpgradeOptionsFragment : BaseFragment(false) {
    /**
     * Holds the view binding only between onCreateView and onDestroyView; the binding getter
     * throws if it is read outside that window.
     */
    private var _binding: UpgradeOptionsFragmentBinding? = null
    private val binding get() = _binding!!
    /**
     * Scoped to the activity, so the purchase and subscription state is shared with the activity
     * and outlives this fragment until onDestroy calls resetState.
     */
    private val accountStatusViewModel by activityViewModels<AccountStatusViewModel>()

    /**
     * Set once in sendDidOpenEvent and reused by every later analytics call, so all events from
     * one visit carry the same source values.
     */
    private var triggeredBy: String = ""
    private var previousScreen: String = ""

    /**
     * Created with the fragment and reused, so repeated taps show and dismiss the same dialog
     * instance.
     */
    private val progressBarDialogFragment = ProgressBarDialogFragment.newInstance()

    override val screenEventName: String
        get() = "In_App_Upgrade_Options_Page_Did_Open"

    private fun sendDidOpenEvent() {
        // A "triggered_by" argument wins; without one, the value falls back to "Onboarding" during
        // onboarding and to an empty string otherwise.
        triggeredBy = arguments?.getString("triggered_by")
            ?: if (onBoardingViewModel.isOnBoardingProcess()) "Onboarding" else ""

        previousScreen = arguments?.getString("previous_screen")
            ?: if (onBoardingViewModel.isOnBoardingProcess()) onBoardingViewModel.prevScreen() else ""

        // The same impression is sent to three sinks with matching keys, so reports from each one
        // can be compared.
        Singular.eventJSON("subscription_impression", JSONObject().apply {
            put("layout", "Upgrade Account Screen")
            put("triggered_by", triggeredBy)
            put("previous_screen", previousScreen)
        })

        firebaseAnalytics.logEvent(
            "subscription_impression",
            bundleOf(
                "layout" to "Upgrade Account Screen",
                "triggered_by" to triggeredBy,
                "previous_screen" to previousScreen
            )
        )

        AnalyticsUtils.trackPaywall(
            AnalyticsUtils.AnalyticsEvents.PaywallView,
            previousScreen,
            triggeredBy
        )
    }

    private fun subscriptionClickedEvent(model: SubscriptionModel?) {
        Singular.eventJSON("subscription_click", JSONObject().apply {
            // A null model, which happens if a button is tapped before prices have loaded, is
            // logged with an empty product id rather than skipped.
            put("product_id", model?.skuDetails?.sku ?: "")
            put("triggered_by", triggeredBy)
            put("previous_screen", previousScreen)
        })

        firebaseAnalytics.logEvent(
            "subscription_click",
            bundleOf(
                "product_id" to (model?.skuDetails?.sku ?: ""),
                "triggered_by" to triggeredBy,
                "previous_screen" to previousScreen
            )
        )

        AnalyticsUtils.trackPaywall(
            AnalyticsUtils.AnalyticsEvents.PaywallSubmitSubscribe,
            previousScreen,
            triggeredBy,
            model?.skuDetails?.sku ?: ""
        )
    }

    private fun subscriptionCompletedEvent(model: SubscriptionModel?) {
        Singular.eventJSON("subscription_completed", JSONObject().apply {
            put("product_id", model?.skuDetails?.sku ?: "")
            // The value is the store's formatted price string, not a number.
            put("value", model?.skuDetails?.price ?: "")
            put("triggered_by", triggeredBy)
            put("previous_screen", previousScreen)
        })

        firebaseAnalytics.logEvent(
            "subscription_completed",
            bundleOf(
                "product_id" to (model?.skuDetails?.sku ?: ""),
                "value" to (model?.skuDetails?.price ?: ""),
                "triggered_by" to triggeredBy,
                "previous_screen" to previousScreen
            )
        )

        AnalyticsUtils.trackPaywall(
            AnalyticsUtils.AnalyticsEvents.PaywallPurchaseSuccessful,
            previousScreen,
            triggeredBy,
            model?.skuDetails?.sku ?: ""
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(false)
        // Runs before any view exists so triggeredBy and previousScreen are set before any click
        // or purchase event can read them.
        sendDidOpenEvent()
        onBoardingViewModel.addStep(screenEventName)
        CoachMarkController.upgradeOptionFragmentStarted()
        // Starts the billing setup early so the subscription list can arrive while the view is
        // being built.
        accountStatusViewModel.initialize(requireContext(), true)
        accountStatusViewModel.getPurchasableSubscriptions()

        // Tied to this fragment's lifecycle, so system back goes through backPressed and its close
        // analytics only while this screen is alive.
        activity?.onBackPressedDispatcher?.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                backPressed()
            }
        })
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        _binding = UpgradeOptionsFragmentBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding here stops it from leaking the destroyed view hierarchy, because
        // the fragment can outlive its view.
        _binding = null
    }

    /**
     * Maps each plan to the product found in the latest price list; it stays empty until the
     * observer in updatePrices runs.
     */
    private val skuMap = mutableMapOf<SubscriptionPlan, SubscriptionModel>()
    /**
     * Captured at tap time so the completion event reports the product that was bought, even if
     * the price list changes meanwhile.
     */
    private var subModelForSubscribe: SubscriptionModel? = null
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.updateOptionsContainer.setBackgroundColor(
            ContextCompat.getColor(
                requireContext(),
                when (ApplicationUtil.getFlavor()) {
                    "SuccessWizard" -> R.color.sw_background_color
                    "ProductivityWizard" -> R.color.pw_background_color
                    else -> R.color.gw_background_color
                },
            ),
        )

        val pro = ApplicationUtil.getString().pro()
        binding.tvPro.text = pro
        binding.upgradeProBtn.text = "${getString(R.string.upgrade_to)} $pro"
        val promaxSpannableSB = SpannableStringBuilder(getString(R.string.all_pro_features_above_plus, pro))
        // Bolds the characters from index 4 to 4 plus the pro text length, for example 4 to 7 for
        // a three-letter name. This relies on the formatted string putting the pro text at index
        // 4.
        promaxSpannableSB.setSpan(
            StyleSpan(Typeface.BOLD),
            4,
            4 + pro.length,
            Spannable.SPAN_EXCLUSIVE_INCLUSIVE,
        )
        binding.tvPremiumSubtitle.text = promaxSpannableSB

        binding.tvNoThanks.setOnClickListener {
            backPressed()
        }

        binding.showMoreTv.setOnClickListener {
            binding.showMoreTv.visibility = View.GONE
            binding.proBottomContainer.visibility = View.VISIBLE
        }

        val subscriptionButtonListener = View.OnClickListener {

            // One listener serves both buttons: the pro button means the Yearly plan, and any
            // other view means Premium.
            val subPlan = if (it == binding.upgradeProBtn)
                SubscriptionPlan.Yearly
            else
                SubscriptionPlan.Premium

            val supportFragmentManager = requireActivity().supportFragmentManager
            // The progress dialog stays up until the view model reports that the purchase flow has
            // started.
            progressBarDialogFragment.show(supportFragmentManager, "ProgressBarDialogFragment")

            subModelForSubscribe = skuMap[subPlan]
            subscriptionClickedEvent(skuMap[subPlan])
            val activity = requireActivity()
            accountStatusViewModel.subscribe(subPlan, activity)
        }

        binding.upgradeProBtn.setOnClickListener(subscriptionButtonListener)
        binding.upgradePremiumBtn.setOnClickListener(subscriptionButtonListener)

        updatePrices()

        accountStatusViewModel.setPurchaseFlowInitiatedListener {
            // Dismisses the dialog once the store's purchase sheet has taken over.
            progressBarDialogFragment.dismiss()
        }

        accountStatusViewModel.setPurchaseListener { isSuccess, message ->
            showDialog(message = message) {
                if (isSuccess) {
                    subscriptionCompletedEvent(subModelForSubscribe)
                }
                getMainActivity()?.removeUpgradeOptionsPage()
            }
        }
    }

    private fun updatePrices() {
        // Observing with viewLifecycleOwner stops updates once the view is destroyed. Each new
        // list overwrites the map entries, but a product missing from the new list keeps its old
        // entry.
        accountStatusViewModel.subPlansListLiveData.observe(viewLifecycleOwner) {
            // Matching uses contains on the product id, so the first product whose id includes the
            // configured yearly id is chosen.
            it.firstOrNull { item ->
                item.skuDetails.sku.contains(accountStatusViewModel.subscription_pro_version_1_y)
            }?.let { proSubModel ->
                skuMap[SubscriptionPlan.Yearly] = proSubModel
                if (_binding?.tvProPrice != null)
                    binding.tvProPrice.text =
                        "${proSubModel.skuDetails.price} / ${getString(R.string.year)}"
            }

            it.firstOrNull { item ->
                item.skuDetails.sku.contains(accountStatusViewModel.subscription_premium_version)
            }?.let { premiumSubModel ->
                skuMap[SubscriptionPlan.Premium] = premiumSubModel

                if (_binding?.tvPremiumPrice != null)
                    binding.tvPremiumPrice.text =
                        "${premiumSubModel.skuDetails.price} / ${getString(R.string._6_months)}"

                // The trial label shows only when the model reports a free trial and the store
                // also supplies a non-empty trial period.
                binding.tvFreeTrial.visibility =
                    if (premiumSubModel.isFreeTrial() && premiumSubModel.skuDetails.freeTrialPeriod.isNotEmpty())
                        View.VISIBLE
                    else
                        View.GONE
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Onboarding is completed here only when no temporary username is stored; otherwise the
        // onboarding state is left as it is.
        if (onBoardingViewModel.isOnBoardingProcess()) {
            if (PrefManager.getTempUsername().isNullOrEmpty()) {
                onBoardingViewModel.finishOnboardingProcess()
                onboardingCompletedAnalytics()
            }
        }
        // Clears the shared view model so a later visit does not start with this visit's purchase
        // state.
        accountStatusViewModel.resetState()
        CoachMarkController.upgradeOptionFragmentFinish()
    }

    private fun backPressed() {
        Singular.event("On_In_App_Upgrade_Page_Did_Close")
        firebaseAnalytics.logEvent("On_In_App_Upgrade_Page_Did_Close", null)
        AnalyticsUtils.trackPaywall(
            AnalyticsUtils.AnalyticsEvents.PaywallClickClose,
            previousScreen,
            triggeredBy
        )
        // Each exit, whether system back or the no-thanks link, logs the close and then asks the
        // main activity to remove this page.
        getMainActivity()?.removeUpgradeOptionsPage()
    }

    private fun showDialog(title: String = "", message: String, positiveOnClick: () -> Unit) {
        try {
            // Declared before it is assigned so the OK button's click lambda can refer to the
            // dialog that is being built.
            lateinit var dialog: AlertDialog
            dialog = AlertDialog.Builder(
                ContextThemeWrapper(
                    requireContext(),
                    R.style.AlertDialogCustom,
                ),
            ).setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(
                    getString(R.string.ok),
                ) { _, _ ->
                    dialog.dismiss()
                    // Runs after the dismiss, so the caller's action, such as removing the page,
                    // happens once the dialog is gone.
                    positiveOnClick()
                }
                .create()
            dialog.show()
        } catch (e: Exception) {
            // Failures while building or showing the dialog, for example requireContext throwing
            // after the fragment has detached, are only logged, so the page stays open.
            e.printStackTrace()
        }
    }

    companion object {
        fun newInstance() = UpgradeOptionsFragment()
    }
}
