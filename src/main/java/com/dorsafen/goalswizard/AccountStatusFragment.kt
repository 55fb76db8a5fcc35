/*
 * Shows the upgrade screen where the user picks one of three subscription plans, and reports its
 * opening, clicks, purchases and exit to Singular, Firebase and AnalyticsUtils. onCreate records
 * the trigger and previous-screen arguments that every later event reuses, then asks the
 * activity-scoped AccountStatusViewModel to load purchasable subscriptions. When the view model's
 * plan list arrives, updatePrices fills the buttons and offer labels and stores each plan's model
 * in skuMap. The button listener reads skuMap when it starts a purchase through the view model.
 * The view model's callbacks then close the progress dialog, show the result and pop the screen,
 * while a countdown LiveData drives the timer label.
 */
package com.dorsafen.goalswizard

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Html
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
import androidx.core.content.res.ResourcesCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.activityViewModels

import com.singular.sdk.Singular
import com.dorsafen.goalswizard.databinding.FragmentAccountStatusBinding
import com.dorsafen.goalswizard.datamodels.SubscriptionModel
import com.dorsafen.goalswizard.datamodels.SubscriptionPlan
import com.dorsafen.goalswizard.dialogs.ProgressBarDialogFragment
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.ui.setTextAppearance
import com.dorsafen.goalswizard.ui.web.WebActivity
import com.dorsafen.goalswizard.utils.AnalyticsUtils
import com.dorsafen.goalswizard.viewmodels.AccountStatusViewModel
import com.dorsafen.goalswizard.wizard.DAL
import com.dorsafen.goalswizard.wizard.database.models.Account
import com.dorsafen.goalswizard.wizard.extensions.currentAccount

import org.json.JSONObject

class AccountStatusFragment : BaseFragment(false) {

    /**
     * Scoped to the activity, so the view model outlives this fragment's view; onDestroyView calls
     * resetState on it for that reason.
     */
    private val accountStatusViewModel by activityViewModels<AccountStatusViewModel>()
    private var _binding: FragmentAccountStatusBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws
     * through the !! operator.
     */
    private val binding get() = _binding!!
    /**
     * Created once with the fragment and reused for every purchase attempt: shown by the button
     * listener, dismissed by the purchase-flow-initiated callback.
     */
    private val progressBarDialogFragment = ProgressBarDialogFragment.newInstance()
    /**
     * Set in sendDidOpenEvent during onCreate and then attached to every click, completion and
     * close event, so those events carry the values captured at open time.
     */
    private var triggeredBy = ""
    private var previousScreen = ""
    /**
     * Filled by updatePrices from the loaded plan list; a plan with no matching SKU has no entry,
     * and the button listener then reads null for it.
     */
    private val skuMap = mutableMapOf<SubscriptionPlan, SubscriptionModel>()

    /**
     * Remembers the model picked on the last button tap, so the completion event can report its
     * SKU and price once the purchase result arrives asynchronously.
     */
    private var subModelForSubscribe: SubscriptionModel? = null

    override val screenEventName: String = "In_App_Upgrade_Page_Did_Open"

    private fun sendDidOpenEvent() {
        // An explicit "triggered_by" argument wins; without one the value is "Onboarding" while
        // onboarding is running, otherwise empty.
        triggeredBy = arguments?.getString("triggered_by")
            ?: if (onBoardingViewModel.isOnBoardingProcess()) "Onboarding" else ""

        previousScreen = arguments?.getString("previous_screen") ?: ""

        // The same impression is sent three ways: as a JSON payload to Singular, as a Bundle to
        // Firebase, and as a paywall view to AnalyticsUtils.
        JSONObject().apply {
            put("layout", "Upgrade Account Screen")
            put("triggered_by", triggeredBy)
            put("previous_screen", previousScreen)
            Singular.eventJSON("subscription_impression", this)
        }

        firebaseAnalytics.logEvent("subscription_impression", bundleOf(
            "layout" to "Upgrade Account Screen",
            "triggered_by" to triggeredBy,
            "previous_screen" to previousScreen
        ))

        AnalyticsUtils.trackPaywall(AnalyticsUtils.AnalyticsEvents.PaywallView, previousScreen, triggeredBy)
    }

    private fun subscriptionClickedEvent(model: SubscriptionModel?) {
        JSONObject().apply {
            // A null model, or one with no SKU details, is reported with an empty product_id
            // rather than skipping the event.
            put("product_id", model?.skuDetails?.sku ?: "")
            put("triggered_by", triggeredBy)
            put("previous_screen", previousScreen)
            Singular.eventJSON("subscription_click", this)
        }

        firebaseAnalytics.logEvent("subscription_click", bundleOf(
            "product_id" to (model?.skuDetails?.sku ?: ""),
            "triggered_by" to triggeredBy,
            "previous_screen" to previousScreen
        ))

        AnalyticsUtils.trackPaywall(AnalyticsUtils.AnalyticsEvents.PaywallSubmitSubscribe, previousScreen, triggeredBy, model?.skuDetails?.sku ?: "")
    }

    private fun subscriptionCompletedEvent(model: SubscriptionModel?) {
        JSONObject().apply {
            put("product_id", model?.skuDetails?.sku ?: "")
            // The price is sent as the store's display string, not as a number.
            put("value", model?.skuDetails?.price ?: "")
            put("triggered_by", triggeredBy)
            put("previous_screen", previousScreen)
            Singular.eventJSON("subscription_completed", this)
        }

        firebaseAnalytics.logEvent("subscription_completed", bundleOf(
            "product_id" to (model?.skuDetails?.sku ?: ""),
            "value" to (model?.skuDetails?.price ?: ""),
            "triggered_by" to triggeredBy,
            "previous_screen" to previousScreen
        ))

        AnalyticsUtils.trackPaywall(AnalyticsUtils.AnalyticsEvents.PaywallPurchaseSuccessful, previousScreen, triggeredBy, model?.skuDetails?.sku ?: "")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed so the framework calls onCreateOptionsMenu and routes the back menu item to
        // onOptionsItemSelected.
        setHasOptionsMenu(true)
        // Runs before any click is possible, so triggeredBy and previousScreen are already set
        // when the click and completion events read them.
        sendDidOpenEvent()

        // The view model is initialized with a context before it is asked for subscriptions.
        accountStatusViewModel.initialize(requireContext())

        accountStatusViewModel.getPurchasableSubscriptions()
        activity?.apply {
            // Registered with this fragment as lifecycle owner, so the callback is removed when
            // the fragment is destroyed; while registered it replaces the system back action with
            // backPressed, which logs the exit before popping.
            onBackPressedDispatcher.addCallback(
                this@AccountStatusFragment,
                object : OnBackPressedCallback(true) {
                    override fun handleOnBackPressed() {
                        backPressed()
                    }
                })
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentAccountStatusBinding.inflate(inflater, container, false)
        val root: View = binding.root

        setTitle(
            R.string.upgrade_account
        )

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initLayoutItemsString()

        setDetailsText()

        // The Pro benefit list is hidden when the account already has the Pro plan.

        val currentAccount = Account.currentAccount()
        // With no current account the plan comes from the account manager's authorized plan, so
        // the Pro section still has a plan to compare against.
        val currentAccountPlan: Account.Plan = currentAccount?.plan ?: DAL.getInstance().accountManager.authorizedPlan

        binding.advancedContainerCv.visibility = if (currentAccountPlan != Account.Plan.Pro)
            View.VISIBLE
        else
            View.GONE

        binding.accountStatusAdvanced.text = ApplicationUtil.string.pro()

        // The GoalsWizard flavor hides the projects rows in both tables, and every flavor except
        // ProductivityWizard hides the lists rows, so GoalsWizard ends up hiding both.
        if (ApplicationUtil.flavor == "GoalsWizard") {
            binding.accountStatusSuccessTopic.text = getString(R.string.advanced_success_topics)
            binding.accountStatusAdvancedPlus.text = getString(R.string.everything_in_advanced_plus)
            binding.proAccountTypeTable.tableProjectsRow.visibility = View.GONE
            binding.premiumAccountTypeTable.tableProjectsRow.visibility = View.GONE
        } else {
            binding.accountStatusSuccessTopic.text = getString(R.string.add_custom_categories)
            binding.accountStatusAdvancedPlus.text = getString(R.string.everything_in_pro_plus)
        }

        if (ApplicationUtil.flavor != "ProductivityWizard") {
            binding.proAccountTypeTable.tableListsRow.visibility = View.GONE
            binding.premiumAccountTypeTable.tableListsRow.visibility = View.GONE
        }

        // All three buttons share one listener, which tells them apart by comparing the clicked
        // view against the binding's button references.
        binding.oneMonthBtn.setOnClickListener(subscriptionButtonListener)
        binding.fullYearBtn.setOnClickListener(subscriptionButtonListener)
        binding.sixMonthBtn.setOnClickListener(subscriptionButtonListener)

        binding.showAdvancedInfo.setOnClickListener {
            showDialog(
                title = ApplicationUtil.string.proAccount(),
                message = ApplicationUtil.string.proAccountDesc(),
                positiveOnClick = {}
            )
        }
        binding.showPremiumInfo.setOnClickListener {
            showDialog(
                positiveOnClick = {},
                message = ApplicationUtil.string.premiumAccountDesc(),
                title = resources.getString(R.string.premium_account)
            )
        }

        // Each "show more" link toggles its own container and flips its label between show less
        // and show more, keyed on whether the container is currently GONE.
        binding.showMoreProDataTV.setOnClickListener {
            if (binding.showProDataContainer.visibility == View.GONE) {
                binding.showProDataContainer.visibility = View.VISIBLE
                binding.showMoreProDataTV.text = getString(R.string.show_less)
            } else {
                binding.showProDataContainer.visibility = View.GONE
                binding.showMoreProDataTV.text = getString(R.string.show_more)
            }
        }
        binding.showMorePremiumDataTV.setOnClickListener {
            if (binding.showPremiumDataContainer.visibility == View.GONE) {
                binding.showPremiumDataContainer.visibility = View.VISIBLE
                binding.showMorePremiumDataTV.text = getString(R.string.show_less)
            } else {
                binding.showPremiumDataContainer.visibility = View.GONE
                binding.showMorePremiumDataTV.text = getString(R.string.show_more)
            }
        }

        binding.learnMoreTv.setOnClickListener {
            // The price bundle comes from the view model, so the target screen receives whatever
            // prices it holds at the moment of the tap.
            navigateToFragment(
                check = R.id.account_status_fragment,
                action = R.id.accountStatusFragment_to_aboutSubFragment,
                bundle = accountStatusViewModel.skuPriceBundle()
            )
        }

        // One Intent is shared by both links; each click overwrites the "title" and "url" extras
        // before starting WebActivity, so the last tapped link's values are sent.
        val intent = Intent(requireActivity(), WebActivity::class.java)

        binding.accountStatusTerms.setOnClickListener {
            intent.putExtra("title", resources.getString(R.string.terms_of_service_underline))
            intent.putExtra("url", ApplicationUtil.string.urlTermsOfUse())
            startActivity(intent)
        }

        binding.accountStatusPrivacy.setOnClickListener {
            intent.putExtra("title", resources.getString(R.string.privacy_policy_underline))
            intent.putExtra("url", ApplicationUtil.string.urlPrivacyPolicy())
            startActivity(intent)
        }

        // Registers the plan list observer only after the buttons exist, because the observer
        // writes their labels.
        updatePrices()

        // The progress dialog shown by the button listener stays up until the view model reports
        // that the purchase flow has started.
        accountStatusViewModel.setPurchaseFlowInitiatedListener {
            progressBarDialogFragment.dismiss()
        }

        // The dialog is not cancelable, so the completion event and the pop of this screen only
        // happen when the user taps OK; a failed post still pops the screen but logs nothing.
        accountStatusViewModel.setPurchaseListener { isPostSuccess, message ->
            showDialog(
                message = message,
                positiveOnClick = {
                    if (isPostSuccess) {
                        subscriptionCompletedEvent(subModelForSubscribe)
                    }
                    navController?.popBackStack()
                }
            )
        }

        // Bound to the view lifecycle, so no timer updates reach the binding after onDestroyView.
        accountStatusViewModel.countDownTimerLiveData.observe(viewLifecycleOwner) {
            updateTimerLabel(it)
        }

    }

    /**
     * Fills the plan and feature labels from ApplicationUtil.string, which supplies the texts for
     * both the Pro and Premium tables.
     */
    private fun initLayoutItemsString(){
        binding.accountStatusAdvanced.text = ApplicationUtil.string.pro()
        binding.proAccountDesc.text = ApplicationUtil.string.proAccountDesc()
        binding.premiumAccountDesc.text = ApplicationUtil.string.premiumAccountDesc()
        binding.premiumAccountTypeTable.accountStatusTablePro.text = ApplicationUtil.string.pro()
        binding.premiumAccountTypeTable.habitsAndRoutines.text = ApplicationUtil.string.habitsAndRoutines()
        binding.proAccountTypeTable.accountStatusTablePro.text = ApplicationUtil.string.pro()
        binding.proAccountTypeTable.habitsAndRoutines.text = ApplicationUtil.string.habitsAndRoutines()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Resets the shared view model before the binding is released, since the view model
        // survives into the next time this screen opens.
        accountStatusViewModel.resetState()
        _binding = null
    }

    /**
     * Sets the text depending on the SDk version. If the SDK version is higher or 24
     * it uses the [android.text.Html.FROM_HTML_MODE_COMPACT] the SDK is lower than 24
     * it will use the deprecated version of the fromHtml() method.
     *
     */
    private fun setDetailsText() {
        // The same markup is parsed on both paths; only the fromHtml overload differs, and the
        // resulting Spanned text renders as a bullet list.
        binding.accountStatusDetail.text =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Html.fromHtml(
                    "<ul> <li> Payment will be charged to your Google Account at confirmation of purchase</li>" +
                            "<li> Subscriptions on Google Play renew automatically unless you unsubscribe</li> " +
                            "<li> By default the same payment method you used to purchase the subscription will be charged for renewals. Renewals may take place 24 hours before each subscription period starts</li> " +
                            "<li> Subscriptions may be managed by the user. On your Android phone or tablet, open the Google Play Store, tap Menu and then Subscriptions</li> " +
                            "</ul>", Html.FROM_HTML_MODE_COMPACT
                )
            } else {
                Html.fromHtml(
                    "<ul> <li> Payment will be charged to your Google Account at confirmation of purchase</li>" +
                            "<li> Subscriptions on Google Play renew automatically unless you unsubscribe</li> " +
                            "<li> By default the same payment method you used to purchase the subscription will be charged for renewals. Renewals may take place 24 hours before each subscription period starts</li> " +
                            "<li> Subscriptions may be managed by the user. On your Android phone or tablet, open the Google Play Store, tap Menu and then Subscriptions</li> " +
                            "</ul>"
                )
            }
    }

    private val subscriptionButtonListener = View.OnClickListener {
        // Any view other than the monthly and yearly buttons maps to Premium, which in practice is
        // the six-month button.
        val sub: SubscriptionPlan = when (it) {
            binding.oneMonthBtn -> SubscriptionPlan.Monthly
            binding.fullYearBtn -> SubscriptionPlan.Yearly
            else -> SubscriptionPlan.Premium
        }
        // The progress dialog goes on the activity's fragment manager, and skuMap is read before
        // subscribe is called, so the tracked model is the one shown on the button at tap time.
        requireActivity().supportFragmentManager.let { fm ->
            progressBarDialogFragment.show(fm, "ProgressBarDialogFragment")
            // If prices have not loaded yet this stores null, and the click and completion events
            // then report empty product and price values.
            subModelForSubscribe = skuMap[sub]
            subscriptionClickedEvent(skuMap[sub])
            requireActivity().also { ctx ->
                accountStatusViewModel.subscribe(sub, ctx)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.back, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the back item triggers backPressed, but every item is reported as handled because
        // true is returned unconditionally.
        if (item.itemId == R.id.back) {
            backPressed()
        }
        return true
    }

    /**
     * Reached from both the system back callback and the toolbar back item; logs the close under
     * two event names to Firebase and Singular and as a paywall close before leaving.
     */
    private fun backPressed() {
        firebaseAnalytics.logEvent("In_App_Upgrade_Page_Did_Close", null)
        firebaseAnalytics.logEvent("subscription_exit", null)

        Singular.event("In_App_Upgrade_Page_Did_Close")
        Singular.event("subscription_exit")

        AnalyticsUtils.trackPaywall(AnalyticsUtils.AnalyticsEvents.PaywallClickClose, previousScreen, triggeredBy)

        navController?.popBackStack()
    }

    private fun updatePrices() {
        // Runs on every emission of the plan list; each pass rewrites the subtitle, the button
        // labels and the offer labels, and replaces the entries in skuMap.
        accountStatusViewModel.subPlansListLiveData.observe(viewLifecycleOwner) { subList ->
            val availableDiscount = Account.currentAccount()?.availableDiscount
            // A null discount leaves the subtitle untouched, an empty one clears it, and any other
            // value such as "20" becomes "20% off" in the semi-bold font.
            availableDiscount?.let {
                if (it.isEmpty()) {
                    setSubtitle("")
                } else {
                    val typeface =
                        ResourcesCompat.getFont(requireContext(), R.font.sf_pro_text_semi_bold)!!
                    setSubtitle("$it% off".setTextAppearance(typeface = typeface))
                }
            }

            // Picks the first plan whose SKU contains the monthly product id; if none matches, the
            // button keeps its previous label and skuMap gets no monthly entry.
            subList.filter { it.skuDetails.sku.contains(accountStatusViewModel.subscription_pro_version_1_m) }
                .getOrNull(0)?.let { subscriptionModel ->
                    skuMap[SubscriptionPlan.Monthly] = subscriptionModel
                    _binding?.oneMonthBtn?.text = subscriptionTitle(subscriptionModel)
                    _binding?.monthlyOfferLabel?.apply {
                        // The label is hidden first and shown again only if a branch matches; a
                        // free trial with a non-empty period takes priority over a special offer.
                        visibility = View.GONE
                        if (subscriptionModel.isFreeTrial() && subscriptionModel.skuDetails.freeTrialPeriod.isNotEmpty()) {
                            visibility = View.VISIBLE
                            // For a "P2W" trial period this reads "Try 2 weeks for free"; an
                            // unmapped period gives an empty duration in the text.
                            text =
                                "Try ${subscriptionModel.skuDetails.freeTrialPeriod.getTrialPeriodMessage()} for free"
                        } else if (subscriptionModel.isSpecialOffer()) {
                            visibility = View.VISIBLE
                            // Uses the raw account discount string, so a discount of "30" reads
                            // "30% off for 12 months"; a null discount is printed as "null".
                            text = "$availableDiscount% off for 12 months"
                        }
                    }
                }

            // Same matching and label rules as the monthly block, keyed on the yearly product id
            // and ending with "for one year".
            subList.filter { it.skuDetails.sku.contains(accountStatusViewModel.subscription_pro_version_1_y) }
                .getOrNull(0)?.let { subscriptionModel ->
                    skuMap[SubscriptionPlan.Yearly] = subscriptionModel
                    _binding?.fullYearBtn?.text = subscriptionTitle(subscriptionModel)
                    _binding?.fullYearOfferLabel?.apply {
                        visibility = View.GONE
                        if (subscriptionModel.isFreeTrial() && subscriptionModel.skuDetails.freeTrialPeriod.isNotEmpty()) {
                            visibility = View.VISIBLE
                            text =
                                "Try ${subscriptionModel.skuDetails.freeTrialPeriod.getTrialPeriodMessage()} for free"
                        } else if (subscriptionModel.isSpecialOffer()) {
                            visibility = View.VISIBLE
                            text = "$availableDiscount% off for one year"
                        }
                    }
                }

            // The premium block differs: a free trial replaces the button label with a fixed trial
            // string and shows the full price in the label, otherwise the button gets the usual
            // title with prices.
            subList.filter { it.skuDetails.sku.contains(accountStatusViewModel.subscription_premium_version) }
                .getOrNull(0)?.let { subscriptionModel ->
                    skuMap[SubscriptionPlan.Premium] = subscriptionModel
                    if (subscriptionModel.isFreeTrial() && subscriptionModel.skuDetails.freeTrialPeriod.isNotEmpty()) {
                        _binding?.sixMonthBtn?.text = getString(R.string.start_7_days_free_trial)
                        _binding?.premiumOfferLabel?.apply {
                            visibility = View.VISIBLE
                            // The price is the SKU's display price, giving for example "Then
                            // $29.99 for 6 Months".
                            text = "Then ${subscriptionModel.skuDetails.price} for 6 Months"
                        }
                    } else {
                        _binding?.sixMonthBtn?.text = subscriptionTitle(subscriptionModel)
                        _binding?.premiumOfferLabel?.apply {
                            visibility = View.GONE
                            if (subscriptionModel.isSpecialOffer()) {
                                visibility = View.VISIBLE
                                text = "$availableDiscount% off for first year"
                            }
                        }
                    }
                }
        }
    }

    /**
     * Returns a [SpannableString] to show in each of the subscription buttons.
     * Example (a $4.99 monthly offer for $0.99 for first month):
     * One Month - $4.99 $0.99
     */

    private fun subscriptionTitle(subscriptionModel: SubscriptionModel) = when (subscriptionModel.plan == SubscriptionPlan.Monthly) {
        // Plan picks the title: Monthly and Yearly have their own strings, and every other plan is
        // titled six months.
        true -> getString(R.string.one_month)
        else -> when(subscriptionModel.plan == SubscriptionPlan.Yearly) {
            true -> getString(R.string.full_year)
            else -> getString(R.string.six_months)
        }
    }.let { title ->
        " ${subscriptionModel.skuDetails.price}".let { mainPrice ->
            "${if (subscriptionModel.isSpecialOffer()) " ${subscriptionModel.skuDetails.introductoryPrice}" else ""}".let { salePrice ->
                SpannableString(
                    "$title$mainPrice$salePrice"
                ).apply {
                    // The strike starts after the title's trailing space and ends after the
                    // regular price; for "One Month" (9 chars) with " $4.99" that is characters 10
                    // to 15, "$4.99". Without a special offer start and end are equal, so no
                    // character is struck.
                    setSpan(
                        StrikethroughSpan(),
                        title.length + 1,
                        if (subscriptionModel.isSpecialOffer()) "$title$mainPrice".length else title.length + 1,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
            }
        }
    }

    /**
     * Maps only these four period codes to readable text; any other code gives an empty string.
     */
    private fun String.getTrialPeriodMessage() = when (this) {
        "P1M" -> "1 month"
        "P2W" -> "2 weeks"
        "P1W" -> "1 week"
        "P3W" -> "3 weeks"
        else -> ""
    }

    /**
     * The label is visible only while time remains, and the value is broken down as seconds: 3725
     * gives "1 h : 2 m : 5 s".
     */
    private fun updateTimerLabel(timeLeft: Long) {
        binding.countdownTimerLabel.visibility = if (timeLeft > 0) View.VISIBLE else View.GONE
        // Hours are taken modulo 24, so whole days are dropped: 90000 seconds shows 1 hour, not
        // 25.
        val hours = ((timeLeft / 3600) % 24)
        val minutes = (timeLeft % 3600) / 60
        val seconds = timeLeft % 60
        binding.countdownTimerLabel.text = StringBuilder().apply {
            append("$hours h : ")
            append("$minutes m : ")
            append("$seconds s")
        }
    }

    private fun showDialog(
        title: String = "",
        message: String,
        positiveOnClick: () -> Unit) {
        // Building or showing the dialog can throw, for example from requireContext when the
        // fragment is detached; the exception is printed and no dialog appears, so positiveOnClick
        // never runs.
        try {
            // The themed wrapper applies the AlertDialogCustom style, and the title defaults to
            // empty when callers omit it.
            AlertDialog.Builder(ContextThemeWrapper(requireContext(), R.style.AlertDialogCustom))
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok)) { _, _ -> positiveOnClick() }
                .create().also {
                    it.show()
                }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
