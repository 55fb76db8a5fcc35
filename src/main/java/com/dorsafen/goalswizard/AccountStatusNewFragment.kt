/*
 * A subscription paywall screen that lets the user pick a six-month premium product, with an
 * optional free trial, or a pro product billed monthly or yearly, and then buy or restore it
 * through the shared AccountStatusViewModel. The view model supplies the product list, a
 * countdown, and callbacks for purchase start, purchase result and restore. Three selection flags
 * plus skuMap feed currentModel, and the price text, button label, trial card and subscribe action
 * all read from it. Each of the open, click, completion and close steps logs matching events to
 * Firebase Analytics, Singular and AnalyticsUtils, using the same triggered_by and previous_screen
 * values.
 */
package com.dorsafen.goalswizard

import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StrikethroughSpan
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.activityViewModels
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.singular.sdk.Singular
import com.dorsafen.goalswizard.databinding.FragmentAccountStatusNewBinding
import com.dorsafen.goalswizard.datamodels.SubscriptionModel
import com.dorsafen.goalswizard.datamodels.SubscriptionPlan
import com.dorsafen.goalswizard.dialogs.ProgressBarDialogFragment
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.ui.showDialog
import com.dorsafen.goalswizard.utils.AnalyticsUtils
import com.dorsafen.goalswizard.viewmodels.AccountStatusViewModel
import com.dorsafen.goalswizard.wizard.DAL
import com.dorsafen.goalswizard.wizard.database.models.Account
import com.dorsafen.goalswizard.wizard.extensions.currentAccount
import org.json.JSONObject

class AccountStatusNewFragment : BaseFragment(false) {

    /**
     * Scoped to the activity, so the view model outlives this fragment's view; onDestroyView calls
     * resetState so the next visit starts fresh.
     */
    private val accountStatusViewModel: AccountStatusViewModel by activityViewModels()
    private var _binding: FragmentAccountStatusNewBinding? = null

    /**
     * Set when subscribe is tapped and read later by the purchase listener, so the completion
     * event reports the product that was actually bought.
     */
    private var subModelForSubscribe: SubscriptionModel? = null

    /**
     * One dialog instance is shared by the restore and purchase flows, and each flow dismisses it
     * from its own callback.
     */
    private val progressBarDialogFragment = ProgressBarDialogFragment.newInstance()

    /**
     * Filled once by sendDidOpenEvent and reused as-is by every later analytics event from this
     * screen.
     */
    private var triggeredBy = ""

    private var isTrialOptionSelected = false
    private var previousScreen = ""

    /**
     * Empty until the product list arrives, so currentModel returns null and both the price text
     * and the subscribe tap do nothing until then.
     */
    private var skuMap: MutableMap<SubscriptionPlan, SubscriptionModel> = LinkedHashMap()
    /**
     * Defaults select the premium card with the monthly pro option, and the initial callOnClick in
     * onViewCreated applies the premium state to the view.
     */
    private var isPremiumOptionSelected = true
    private var isMonthlyOptionSelected = true

    /**
     * Valid only between onCreateView and onDestroyView; any read outside that window throws
     * because _binding is null.
     */
    private val binding get() = _binding!!

    override val screenEventName: String
        get() = "In_App_Upgrade_Page_Did_Open"

    private fun sendDidOpenEvent() {
        // Without a triggered_by argument, the value is "Onboarding" during onboarding and empty
        // otherwise; newInstance passes no arguments, so that path always uses this fallback.
        triggeredBy = arguments?.getString("triggered_by")
            ?: (if (onBoardingViewModel.isOnBoardingProcess()) "Onboarding" else "")

        previousScreen = arguments?.getString("previous_screen")
            ?: ""

        // Firebase Analytics, Singular and AnalyticsUtils each get an impression with the same
        // layout, trigger and previous-screen values.
        firebaseAnalytics.logEvent(
            "subscription_impression",
            bundleOf(
                "layout" to "Upgrade Account Screen",
                "triggered_by" to triggeredBy,
                "previous_screen" to previousScreen
            )
        )


        val impressionProperties = JSONObject().apply {
            put("layout", "Upgrade Account Screen")
            put("triggered_by", triggeredBy)
            put("previous_screen", previousScreen)
        }

        Singular.eventJSON("subscription_impression", impressionProperties)

        AnalyticsUtils.trackPaywall(AnalyticsUtils.AnalyticsEvents.PaywallView, previousScreen, triggeredBy)
    }

    private fun subscriptionClickedEvent(subscriptionModel: SubscriptionModel?) {
        // product_id falls back to an empty string when the model or its skuDetails is null, so
        // the event is still sent.
        firebaseAnalytics.logEvent(
            "subscription_click",
            bundleOf(
                "product_id" to (subscriptionModel?.skuDetails?.sku ?: ""),
                "triggered_by" to triggeredBy,
                "previous_screen" to previousScreen
            )
        )

        val clickProperties = JSONObject().apply {
            put("product_id", subscriptionModel?.skuDetails?.sku ?: "")
            put("triggered_by", triggeredBy)
            put("previous_screen", previousScreen)
        }

        Singular.eventJSON("subscription_click", clickProperties)

        AnalyticsUtils.trackPaywall(AnalyticsUtils.AnalyticsEvents.PaywallSubmitSubscribe, previousScreen, triggeredBy, subscriptionModel?.skuDetails?.sku ?: "")
    }


    private fun subscriptionCompletedEvent(subscriptionModel: SubscriptionModel?) {
        // value is the price string from skuDetails, not a number, so it may carry a currency
        // symbol.
        firebaseAnalytics.logEvent(
            "subscription_completed",
            bundleOf(
                "product_id" to (subscriptionModel?.skuDetails?.sku ?: ""),
                "value" to (subscriptionModel?.skuDetails?.price ?: ""),
                "triggered_by" to triggeredBy,
                "previous_screen" to previousScreen
            )
        )

        val completedProperties = JSONObject().apply {
            put("product_id", subscriptionModel?.skuDetails?.sku ?: "")
            put("value", subscriptionModel?.skuDetails?.price ?: "")
            put("triggered_by", triggeredBy)
            put("previous_screen", previousScreen)
        }

        Singular.eventJSON("subscription_completed", completedProperties)
        AnalyticsUtils.trackPaywall(AnalyticsUtils.AnalyticsEvents.PaywallPurchaseSuccessful, previousScreen, triggeredBy, subscriptionModel?.skuDetails?.sku ?: "")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // Runs in onCreate rather than onViewCreated, so the impression fires once per fragment
        // instance even if the view is rebuilt. It also sets triggeredBy and previousScreen before
        // any other event can use them.
        sendDidOpenEvent()
        // initialize must run before getPurchasableSubscriptions so the view model has a context
        // when it queries the products.
        accountStatusViewModel.initialize(requireContext())
        accountStatusViewModel.getPurchasableSubscriptions()

        // The callback is tied to this fragment's lifecycle, so it replaces the system back action
        // only while the fragment exists and sends it through backPressed for the close events.
        activity?.onBackPressedDispatcher?.addCallback(this, object : OnBackPressedCallback(
            true
        ) {
            override fun handleOnBackPressed() {
                backPressed()
            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        _binding = FragmentAccountStatusNewBinding.inflate(inflater, container, false)
        val view = binding.root
        setTitle(R.string.upgrade_account)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val account = Account.currentAccount()
        // Without a current account, the plan comes from the account manager's authorized plan;
        // the pro banner is shown for any plan other than Pro.
        val currentAccountPlan = account?.plan ?: DAL.instance.accountManager.getAuthorizedPlan()
        binding.bannerProCard.visibility = if (currentAccountPlan != Account.Plan.Pro) View.VISIBLE else View.GONE

        // Selecting premium shows the six-month header, hides the pro billing options, rechecks
        // the trial card, and restores full opacity and check icons on the three feature rows.
        binding.bannerPremiumCard.setOnClickListener {
            isPremiumOptionSelected = true
            updateSubscribeButton()
            updateSubscriptionPriceDescription()

            binding.sixMonthHeaderBtn.visibility = View.VISIBLE
            binding.proOptionsContainer.visibility = View.GONE
            showTrialPeriodViewIfNeeded()
            binding.exportAndShareContainer.alpha = 1.0f
            binding.iconChecked4.visibility = View.VISIBLE
            binding.collaborateContainer.alpha = 1.0f
            binding.iconChecked5.visibility = View.VISIBLE
            binding.unlimitedAccessContainer.alpha = 1.0f
            binding.iconChecked6.visibility = View.VISIBLE

            // The scroll is posted so it runs after the layout pass, when the scroll view knows
            // its content width.
            binding.bannersScrollView.post {
                binding.bannersScrollView.fullScroll(View.FOCUS_LEFT)
            }
        }

        // The tap is simulated so the screen opens in the premium state. skuMap is still empty at
        // this point, so the price text stays unset and the trial card stays hidden until the
        // products arrive.
        binding.bannerPremiumCard.callOnClick()

        // Selecting pro hides the trial card outright and dims the three feature rows to 0.4
        // opacity with their check icons removed.
        binding.bannerProCard.setOnClickListener {
            isPremiumOptionSelected = false
            updateSubscribeButton()
            updateSubscriptionPriceDescription()

            binding.sixMonthHeaderBtn.visibility = View.GONE
            binding.proOptionsContainer.visibility = View.VISIBLE
            binding.trialOptionAvailableCard.visibility = View.GONE
            binding.exportAndShareContainer.alpha = 0.4f
            binding.iconChecked4.visibility = View.GONE
            binding.collaborateContainer.alpha = 0.4f
            binding.iconChecked5.visibility = View.GONE
            binding.unlimitedAccessContainer.alpha = 0.4f
            binding.iconChecked6.visibility = View.GONE

            binding.bannersScrollView.post {
                binding.bannersScrollView.fullScroll(View.FOCUS_RIGHT)
            }
        }

        // The monthly and yearly buttons change only the pro product choice, so they update the
        // price text but not the button label.
        binding.monthlyBtn.setOnClickListener {
            isMonthlyOptionSelected = true
            updateSubscriptionPriceDescription()
            binding.monthlyBtn.setTextColor(ContextCompat.getColor(requireContext(), R.color.white))
            binding.yearlyBtn.setTextColor(ContextCompat.getColor(requireContext(), R.color.button_background_color_blue))
            binding.monthlyBtn.background = ContextCompat.getDrawable(requireContext(), R.drawable.button_background_blue)
            binding.yearlyBtn.background = ContextCompat.getDrawable(requireContext(), R.drawable.button_background)
        }

        binding.yearlyBtn.setOnClickListener {
            isMonthlyOptionSelected = false
            updateSubscriptionPriceDescription()
            binding.monthlyBtn.setTextColor(ContextCompat.getColor(requireContext(), R.color.button_background_color_blue))
            binding.yearlyBtn.setTextColor(ContextCompat.getColor(requireContext(), R.color.white))
            binding.monthlyBtn.background = ContextCompat.getDrawable(requireContext(), R.drawable.button_background)
            binding.yearlyBtn.background = ContextCompat.getDrawable(requireContext(), R.drawable.button_background_blue)
        }

        // Each tap flips the trial flag and swaps the texts and checkbox image. The flag matters
        // only while premium is selected, where it chooses between the Premium and PremiumBase
        // products.
        binding.trialCheckboxContainer.setOnClickListener {
            isTrialOptionSelected = !isTrialOptionSelected
            if (isTrialOptionSelected) {
                binding.notSureYetTv.visibility = View.GONE
                binding.enableFreeTrialTv.visibility = View.GONE
                binding.freeTrialEnabledTv.visibility = View.VISIBLE
                binding.imvFreeTrialCheckbox.background = ContextCompat.getDrawable(requireContext(), R.drawable.checkbox_on)
            } else {
                binding.notSureYetTv.visibility = View.VISIBLE
                binding.enableFreeTrialTv.visibility = View.VISIBLE
                binding.freeTrialEnabledTv.visibility = View.GONE
                binding.imvFreeTrialCheckbox.background = ContextCompat.getDrawable(requireContext(), R.drawable.checkbox_off)
            }

            updateSubscribeButton()
            updateSubscriptionPriceDescription()
        }

        binding.restorePurchasesLink.setOnClickListener {
            // If the fragment is detached there is no activity to host the progress dialog, so the
            // tap is ignored.
            activity ?: return@setOnClickListener

            progressBarDialogFragment.show(requireActivity().supportFragmentManager, "ProgressBarDialogFragment")
            // The restore listener is set again on every tap, just before restorePurchases, so it
            // is in place when the result arrives.
            accountStatusViewModel.setRestoreListener { message ->
                progressBarDialogFragment.dismiss()
                // The result dialog is shown only if the fragment still has a context, because the
                // callback can arrive after it has been detached.
                context?.let {
                    showDialog(requireContext(), message)
                }
            }
            accountStatusViewModel.restorePurchases()
        }

        // The progress dialog shown by the subscribe tap is closed once the store's purchase flow
        // has started, not when the purchase finishes.
        accountStatusViewModel.setPurchaseFlowInitiatedListener {
            progressBarDialogFragment.dismiss()
        }

        // Uses this class's showDialog. Pressing OK logs completion only for a successful
        // purchase, then leaves the screen in either case.
        accountStatusViewModel.setPurchaseListener { isPurschased, message ->
            showDialog(message = message) {
                if (isPurschased) {
                    subscriptionCompletedEvent(subModelForSubscribe)
                }
                navController?.popBackStack()
            }
        }

        // Each emitted value is a number of seconds, and updateTimerLabel hides the banner once it
        // reaches zero.
        accountStatusViewModel.countDownTimerLiveData.observe(viewLifecycleOwner) {
            updateTimerLabel(it)
        }

        // Match the purchasable products to plans by their SKU
        accountStatusViewModel.subPlansListLiveData.observe(viewLifecycleOwner) { subPlansList ->
            subPlansList.firstOrNull { it.skuDetails!!.sku.contains(accountStatusViewModel.subscription_pro_version_1_m) }?.let {
                // Each plan takes the first product whose SKU contains that plan's id. Products
                // that match no id are ignored, and later emissions overwrite entries without
                // clearing the map first.
                skuMap[SubscriptionPlan.Monthly] = it
            }
            subPlansList.firstOrNull { it.skuDetails!!.sku.contains(accountStatusViewModel.subscription_pro_version_1_y) }?.let {
                skuMap[SubscriptionPlan.Yearly] = it
            }
            subPlansList.firstOrNull { it.skuDetails!!.sku.contains(accountStatusViewModel.subscription_premium_version) }?.let {
                skuMap[SubscriptionPlan.Premium] = it
            }
            subPlansList.firstOrNull { it.skuDetails!!.sku.contains(accountStatusViewModel.subscription_premium_version_new) }?.let {
                skuMap[SubscriptionPlan.PremiumBase] = it
            }

            // The UI is refreshed here because the earlier premium callOnClick ran while skuMap
            // was still empty.
            showTrialPeriodViewIfNeeded()
            updateSubscriptionPriceDescription()
        }

        binding.subscriptionButtonCard.setOnClickListener(subscriptionButtonListener)
    }

    /**
     * Does nothing if the current selection has no loaded product. Otherwise it shows progress,
     * remembers the model for the completion event, logs the click and starts the purchase on the
     * host activity.
     */
    private val subscriptionButtonListener = View.OnClickListener {
        val subscriptionModel = currentModel() ?: return@OnClickListener
        progressBarDialogFragment.show(requireActivity().supportFragmentManager, "ProgressBarDialogFragment")
        subModelForSubscribe = subscriptionModel
        subscriptionClickedEvent(subscriptionModel)
        accountStatusViewModel.subscribe(subscriptionModel.plan, requireActivity())
    }

    // Premium uses the trial product only when the trial option is checked
    private fun currentModel(): SubscriptionModel? {
        // For example, premium with the trial unchecked gives PremiumBase, and pro with yearly
        // selected gives Yearly.
        return if (isPremiumOptionSelected) {
            if (!isTrialOptionSelected) skuMap[SubscriptionPlan.PremiumBase]  else skuMap[SubscriptionPlan.Premium]
        } else {
            if (isMonthlyOptionSelected) skuMap[SubscriptionPlan.Monthly] else skuMap[SubscriptionPlan.Yearly]
        }
    }

    private fun updateSubscriptionPriceDescription() {
        val model = currentModel() ?: return
        val account = Account.currentAccount()
        val discount = account?.availableDiscount

        // Only Premium and PremiumBase reach this branch. A trial product with a non-empty trial
        // period gets trial wording, a special offer gets the struck-through title plus the
        // account's available discount, and anything else gets the plain title.
        if (model.plan != SubscriptionPlan.Monthly && model.plan != SubscriptionPlan.Yearly) {
            if (model.isFreeTrial() && model.skuDetails!!.freeTrialPeriod.isNotEmpty()) {
                binding.productDescriptionTv.text = getString(R.string.start_7_days_free_trial) + ", Then " + model.skuDetails!!.price + " for 6 Months"
            } else if (model.isSpecialOffer()) {
                binding.productDescriptionTv.text = subscriptionTitle(model).toString() + " $discount% off for first year"
            } else {
                binding.productDescriptionTv.text = subscriptionTitle(model)
            }
        } else {
            binding.productDescriptionTv.text = subscriptionTitle(model)
        }
    }

    private fun updateSubscribeButton() {
        // Only the premium card with the trial checked shows the free-trial label; every other
        // combination shows the continue label.
        if (isPremiumOptionSelected && isTrialOptionSelected) {
            binding.subscribeButtonTv.text = getString(R.string.start_free_trial)
        } else {
            binding.subscribeButtonTv.text = getString(R.string.continue_name)
        }
    }

    /**
     * The card appears only when premium is selected, the remote config flag is true, and the
     * Premium product is loaded with a non-empty free trial period. It checks the Premium product
     * whatever the checkbox state.
     */
    private fun showTrialPeriodViewIfNeeded() {
        val remoteConfig = Firebase.remoteConfig
        val freeTrialEnabled = remoteConfig.getBoolean("android_upgrade_popup_free_trial_enabled")

        if (isPremiumOptionSelected && freeTrialEnabled) {
            skuMap[SubscriptionPlan.Premium]?.let { subscriptionModel ->
                if (subscriptionModel.isFreeTrial() && subscriptionModel.skuDetails!!.freeTrialPeriod.isNotEmpty()) {
                    binding.trialOptionAvailableCard.visibility = View.VISIBLE
                    // The early return keeps the card visible; every other path falls through and
                    // hides it.
                    return
                }
            }
        }
        binding.trialOptionAvailableCard.visibility = View.GONE
    }


    override fun onDestroyView() {
        super.onDestroyView()
        // The view model state is reset before the binding is released, matching the view model's
        // reset to this view's end.
        accountStatusViewModel.resetState()
        _binding = null
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.back, menu)
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        if (menuItem.itemId == R.id.back) {
            backPressed()
        }
        // Returns true for every item, so the fragment consumes all menu selections, not just
        // back.
        return true
    }

    /**
     * Logs the close events to all three sinks, then pops the navigation stack and asks the main
     * activity to remove the upgrade page.
     */
    private fun backPressed() {
        firebaseAnalytics.logEvent("In_App_Upgrade_Page_Did_Close", null)
        firebaseAnalytics.logEvent("subscription_exit", null)
        Singular.event("In_App_Upgrade_Page_Did_Close")
        Singular.event("subscription_exit")
        AnalyticsUtils.trackPaywall(AnalyticsUtils.AnalyticsEvents.PaywallClickClose, previousScreen, triggeredBy)
        navController?.popBackStack()
        getMainActivity()?.removeUpgradeOptionsPage()
    }

    // Builds "<name> <price>[ <intro price>]", striking through the regular price for special offers
    private fun subscriptionTitle(subscriptionModel: SubscriptionModel): SpannableString {
        val subscriptionName: String
        val priceWithSymbol: String
        val priceWithSymbolSecondary: String
        when (subscriptionModel.plan) {
            SubscriptionPlan.Monthly -> {
                subscriptionName = getString(R.string.one_month)
            }
            SubscriptionPlan.Yearly -> {
                subscriptionName = getString(R.string.full_year)
            }
            else -> {
                subscriptionName = getString(R.string.six_months)
            }
        }
        // Each price part starts with a space, so the strikethrough begins one character after the
        // name and skips that space.
        priceWithSymbol = " " + subscriptionModel.skuDetails!!.price
        // The introductory price is appended only for special offers, and only then does the
        // regular price get struck through.
        priceWithSymbolSecondary = if (subscriptionModel.isSpecialOffer()) {
            " " + subscriptionModel.skuDetails!!.introductoryPrice
        } else {
            ""
        }
        return SpannableString(subscriptionName + priceWithSymbol + priceWithSymbolSecondary).apply {
            // For a 5-character name and price " $9.99", the span runs from index 6 to 11 and
            // covers "$9.99". When there is no special offer, start equals end and nothing is
            // struck.
            this.setSpan(
                StrikethroughSpan(),
                subscriptionName.length + 1,
                if (subscriptionModel.isSpecialOffer()) (subscriptionName + priceWithSymbol).length else subscriptionName.length + 1,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
    }



    /**
     * counter is in seconds. For example, 90061 gives (90061/3600)%24 = 1 hour, (90061%3600)/60 =
     * 1 minute and 1 second, so whole days are dropped. No field is zero-padded.
     */
    private fun updateTimerLabel(counter: Long) {
        binding.countdownTimerLabel.visibility = if (counter > 0) View.VISIBLE else View.GONE
        binding.limitedTimeOfferBanner.visibility = if (counter > 0) View.VISIBLE else View.GONE

        val hours = (counter / 3600) % 24
        val minutes = (counter % 3600) / 60
        val seconds = counter % 60

        binding.countdownTimerLabel.text = "Time left: $hours h : $minutes m : $seconds s"
    }
    
    private fun showDialog(title: String = "", message: String, positiveOnClick: () -> Unit) {
        try {
            // The dialog cannot be cancelled and has a single OK button. If building or showing it
            // throws, the exception is printed, positiveOnClick never runs and the screen stays
            // open.
            val dialog = AlertDialog.Builder(ContextThemeWrapper(requireContext(), R.style.AlertDialogCustom))
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(
                    getString(R.string.ok)
                ) { _, _ ->
                    positiveOnClick()
                }.create()

            dialog.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    companion object {
        /**
         * Creates the fragment without arguments, so triggered_by and previous_screen use the
         * fallbacks in sendDidOpenEvent.
         */
        fun newInstance(): AccountStatusNewFragment {
            return AccountStatusNewFragment()
        }
    }
}
