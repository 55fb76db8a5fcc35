/*
 * Runs a four-slide welcome walkthrough and then registers a temporary account to begin
 * onboarding. onViewCreated picks the slide layouts by build flavor, builds the dot indicator,
 * attaches WelcomeAdapter and a page listener. Each page change repaints the dots, logs that
 * page's analytics event once and relabels the buttons. Next on the last slide fills
 * SignUpViewModel with temporary credentials and calls registerTempAccount. The observers in
 * observeSignUpData then show or hide a progress dialog and, on success, navigate by flavor or
 * open WebActivity, whose OK result (request 105) leads to the quiz start screen.
 */
package com.dorsafen.goalswizard.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Html
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.viewModels
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import androidx.viewpager.widget.ViewPager.OnPageChangeListener
import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.installations.InstallationTokenResult
import com.dorsafen.goalswizard.ApplicationUtil
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.analyticsSetUser
import com.dorsafen.goalswizard.databinding.FragmentPreviewBinding
import com.dorsafen.goalswizard.dialogs.ProgressBarDialogFragment
import com.dorsafen.goalswizard.manager.PrefManager
import com.dorsafen.goalswizard.onBoardingBeginAnalytics
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.ui.main.setup.signup.SignUpViewModel
import com.dorsafen.goalswizard.ui.web.WebActivity
import com.dorsafen.goalswizard.utils.AnalyticsUtils
import com.dorsafen.goalswizard.wizard.database.models.Account
import com.dorsafen.goalswizard.wizard.extensions.currentAccount

/*
 * Class for displaying the welcome views
 */
class PreviewFragment: BaseFragment(false) {
    /**
     * Positions whose analytics event was already sent; logEvents checks it so each slide is
     * logged at most once per fragment instance.
     */
    private var eventsTracked = mutableListOf<Int>()
    /**
     * Created once with the fragment and shown or dismissed only from the signUpProgress observer.
     */
    private val progressBarDialogFragment = ProgressBarDialogFragment.newInstance()
    private var btnSkip: TextView? = null
    private var btnNext: Button? = null
    private var viewPager: ViewPager? = null
    private var myViewPagerAdapter: WelcomeAdapter? = null
    private var dotsLayout: LinearLayout? = null
    private var dots: Array<TextView?>? = null
    private var layouts: IntArray? = null
    /**
     * Used as both password and password confirmation for the temporary account in
     * signUpClickListener.
     */
    private val pass = "<TEMP_ACCOUNT_PASSWORD>"

    private var _binding: FragmentPreviewBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView; getItem reads the pager through
     * it.
     */
    private val binding get() = _binding!!
    private val signUpViewModel: SignUpViewModel by viewModels()

    /**
     * Positions 0 to 3 match the four slides; any other position is recorded but sends nothing,
     * and a repeated position returns at once.
     */
    fun logEvents(position: Int) {
        if (eventsTracked.contains(position)) return
        eventsTracked.add(position)
        when (position) {
            0 -> AnalyticsUtils.sendEvent(AnalyticsUtils.AnalyticsEvents.WalkthroughWelcomeView)
            1 -> AnalyticsUtils.sendEvent(AnalyticsUtils.AnalyticsEvents.WalkthroughSetGoalsView)
            2 -> AnalyticsUtils.sendEvent(AnalyticsUtils.AnalyticsEvents.WalkthroughPlanView)
            3 -> AnalyticsUtils.sendEvent(AnalyticsUtils.AnalyticsEvents.WalkthroughResultsView)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflated without attaching to the container, because the fragment manager adds the root
        // view itself.
        _binding = FragmentPreviewBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared so the fragment holds no views after they are destroyed; binding must not be
        // read after this.
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Not cancelable, so the user cannot dismiss the dialog while registration is running.
        progressBarDialogFragment.isCancelable = false
        // Observers are bound to viewLifecycleOwner, so they stop when the view is destroyed and
        // are registered again on recreation.
        observeSignUpData()

        viewPager = view.findViewById(R.id.view_pager)
        dotsLayout = view.findViewById(R.id.layoutDots)
        btnSkip = view.findViewById(R.id.btn_skip)
        btnNext = view.findViewById(R.id.btn_next)

        // Every flavor gets four slides, matching the four events in logEvents; any flavor other
        // than the two named falls back to the gw set.
        val flavor = ApplicationUtil.getFlavor()
        layouts = if (flavor == "SuccessWizard") intArrayOf(
            R.layout.slide_screen_one_sw,
            R.layout.slide_screen_two_sw,
            R.layout.slide_screen_three_sw,
            R.layout.slide_screen_four_sw
        ) else if (flavor == "ProductivityWizard") intArrayOf(
            R.layout.slide_screen_one_pw,
            R.layout.slide_screen_two_pw,
            R.layout.slide_screen_three_pw,
            R.layout.slide_screen_four_pw
        ) else intArrayOf(
            R.layout.slide_screen_one_gw,
            R.layout.slide_screen_two_gw,
            R.layout.slide_screen_three_gw,
            R.layout.slide_screen_four_gw
        )

        // adding bottom dots
        addBottomDots(0)
        // Runs after layouts is assigned, because addBottomDots does nothing while layouts is
        // null.
        changeStatusBarColor()
        myViewPagerAdapter = WelcomeAdapter()
        // The adapter reads layouts with a non-null assertion, so layouts must be set before the
        // adapter is attached.
        viewPager?.adapter = myViewPagerAdapter
        viewPager?.addOnPageChangeListener(viewPagerPageChangeListener)
        // The page listener is not called for the initial page, so page 0 is logged here.
        logEvents(0)
        // getItem is 1-based, so current is below the slide count on every slide but the last. For
        // example, with 4 slides on index 1, current is 2 and the pager jumps to index 3; on index
        // 3, current is 4 and the login screen opens.
        btnSkip?.setOnClickListener {
            val current = getItem()
            if (layouts != null) {
                if (current < layouts!!.size) {
                    viewPager?.currentItem = layouts!!.size - 1
                } else {
                    launchHomeScreen()
                }
            }
        }
        // Setting currentItem to the 1-based value advances one slide: index 1 gives current 2,
        // which moves to index 2. On the last slide, current equals the count and the temporary
        // sign-up starts.
        btnNext?.setOnClickListener {
            val current = getItem()
            if (layouts != null) {
                if (current < layouts!!.size) {
                    // move to next screen
                    viewPager?.currentItem = current
                } else {
                    signUpClickListener()
                }
            }
        }
        // Runs after setup, so a returning temporary user leaves this screen at once without
        // seeing the slides.
        navigateToOnBoardingForTempUser()
    }

    /**
     * A null or empty stored temporary username means no earlier sign-up. Otherwise the user goes
     * straight to the flavor's first onboarding screen, and the default flavor skips the intro
     * WebActivity that the signUpState path opens.
     */
    private fun navigateToOnBoardingForTempUser() {
        // Check if a temporary user has signed up earlier.
        if (PrefManager.getTempUsername()?.isNotEmpty() == true) {
            onBoardingViewModel.startOnboardingProcess()
            val flavor = ApplicationUtil.getFlavor()
            if (flavor == "SuccessWizard") {
                navigateToFragment(
                    R.id.preview_fragment,
                    R.id.preview_fragment_to_reality_check_fragment
                )
            } else if (flavor == "ProductivityWizard") {
                navigateToFragment(
                    R.id.preview_fragment,
                    R.id.preview_fragment_to_set_new_goal_fragment
                )
            } else {
                navigateToFragment(
                    R.id.preview_fragment,
                    R.id.preview_fragment_to_quiz_start_fragment
                )
            }
        }
    }

    private fun observeSignUpData() {
        signUpViewModel.signUpProgress.observe(viewLifecycleOwner) { signUpProgress ->
            when (signUpProgress) {
                // True shows the dialog on the activity's fragment manager; false or null
                // dismisses it.
                true -> progressBarDialogFragment.show(
                    requireActivity().supportFragmentManager,
                    "ProgressBarDialogFragment"
                )

                else -> progressBarDialogFragment.dismiss()
            }
        }
        // Only a true state acts. It sets the analytics user if a current account exists, marks
        // onboarding started, then routes by flavor.
        signUpViewModel.signUpState.observe(viewLifecycleOwner) { signUpState ->
            if (signUpState) {
                Account.currentAccount()?.let { analyticsSetUser(it) }
                onBoardingBeginAnalytics()
                onBoardingViewModel.startOnboardingProcess()

                val flavor = ApplicationUtil.getFlavor()
                if (flavor == "SuccessWizard") {
                    navigateToFragment(
                        R.id.preview_fragment,
                        R.id.preview_fragment_to_reality_check_fragment
                    )
                } else if (flavor == "ProductivityWizard") {
                    navigateToFragment(
                        R.id.preview_fragment,
                        R.id.preview_fragment_to_set_new_goal_fragment
                    )
                } else {
                    // Default flavor: records the Introduction step, and sends the intro event
                    // only while onboarding is active and a temporary username is stored.
                    onBoardingViewModel.addStep("Introduction")
                    if (onBoardingViewModel.isOnBoardingProcess() &&
                        PrefManager.getTempUsername()?.isNotEmpty() == true
                    ) {
                        AnalyticsUtils.sendEvent(AnalyticsUtils.AnalyticsEvents.WalkthroughIntroView)
                    }
                    val intent = Intent(requireActivity(), WebActivity::class.java)
                    intent.putExtra(
                        "title",
                        resources.getString(R.string.activity_title_intro)
                    )
                    intent.putExtra("url", resources.getString(R.string.intro_url))
                    intent.putExtra(
                        "videoUrl",
                        resources.getString(R.string.intro_goals_setting_video_url)
                    )
                    intent.putExtra("imageId", R.drawable.intro_goals_setting)
                    intent.putExtra("isGwIntro", true)
                    intent.putExtra("hideBack", true)
                    // The result is handled in onActivityResult under the same request code.
                    startActivityForResult(intent, 105)
                }
            }
        }
        // Any non-null value shows a non-cancelable alert; its OK button only closes the dialog.
        signUpViewModel.internetConnectionError.observe(viewLifecycleOwner) { event ->
            event?.let {
                AlertDialog.Builder(
                    ContextThemeWrapper(
                        requireContext(),
                        R.style.AlertDialogCustom
                    )
                )
                    .setTitle(getString(R.string.error_message_title_network_unavailable))
                    .setMessage(getString(R.string.error_message_network_unavailable))
                    .setPositiveButton(
                        getString(R.string.ok),
                    ) { _, _ -> }
                    .setCancelable(false)
                    .create()
                    .show()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result for request 105 moves on; a cancelled intro leaves the user on this
        // fragment.
        if (requestCode == 105 && resultCode == Activity.RESULT_OK) {
            navigateToFragment(
                R.id.preview_fragment,
                R.id.preview_fragment_to_quiz_start_fragment
            )
        }
    }

    /**
     * Rebuilds the indicator on every call: clears the layout, adds one grey bullet TextView at
     * 35sp per slide, then colors currentPage blue. currentPage must be a valid slide index or the
     * array access throws.
     */
    private fun addBottomDots(currentPage: Int) {
        layouts?.let {
            dots = arrayOfNulls(it.size)
            dotsLayout?.removeAllViews()
            for (i in dots!!.indices) {
                dots!![i] = TextView(requireContext())
                dots!![i]?.apply {
                    text = Html.fromHtml("&#8226;")
                    textSize = 35f
                    setTextColor(ContextCompat.getColor(requireContext(), R.color.ultraLightGreyColor))
                }
                dotsLayout?.addView(dots!![i])
            }
            // Guards an empty layouts array, where index currentPage would not exist.
            if (dots!!.isNotEmpty()) {
                dots!![currentPage]?.setTextColor(ContextCompat.getColor(requireContext(), R.color.blue))
            }
        }
    }

    /**
     * Returns the 1-based position of the current slide, which both button handlers compare with
     * the slide count.
     */
    private fun getItem(): Int {
        return binding.viewPager.currentItem + 1
    }

    //    view pager page change callback
    private var viewPagerPageChangeListener: OnPageChangeListener = object : OnPageChangeListener {
        // On the last index the buttons read Start and Log in, matching the Skip handler, which
        // opens login there; on other pages they read Next and Skip.
        override fun onPageSelected(position: Int) {
            addBottomDots(position)
            logEvents(position)

            // Changing the button texts 'NEXT' / 'START' and 'SKIP' / 'LOG IN'
            layouts?.let {
                if (position == it.size - 1) {
                    // last page. make button texts START and LOG IN
                    btnNext?.text = getString(R.string.start)
                    btnSkip?.text = getString(R.string.log_in)
                } else {
                    // still pages are left
                    btnNext?.text = getString(R.string.next)
                    btnSkip?.text = getString(R.string.skip)
                }
            }
        }

        // Required by OnPageChangeListener; scrolling progress and state are not used.
        override fun onPageScrolled(arg0: Int, arg1: Float, arg2: Int) {}
        override fun onPageScrollStateChanged(arg0: Int) {}
    }

    /**
     * Clears the first-launch flag before navigating, so that flag records the walkthrough as
     * seen.
     */
    private fun launchHomeScreen() {
        PrefManager.firstTimeLaunch = false
        navigateToFragment(
            R.id.preview_fragment,
            R.id.preview_fragment_to_login_fragment
        )
    }

    /**
     * Same first-launch handling as launchHomeScreen, but targets the sign-up screen.
     */
    private fun launchSignUpPage() {
        PrefManager.firstTimeLaunch = false
        navigateToFragment(
            R.id.preview_fragment,
            R.id.preview_fragment_to_sign_up_fragment
        )
    }

    /**
     * Sets a generated username as the email and the fixed password on the view model, then starts
     * registration. getToken(true) requests a fresh installation token, and its listener stores
     * the token only when the task succeeds. Exceptions thrown while starting the request are
     * printed, and registration still proceeds.
     */
    private fun signUpClickListener() {
        PrefManager.firstTimeLaunch = false
        signUpViewModel.email = signUpViewModel.generateTemporaryUsername()
        signUpViewModel.password = pass
        signUpViewModel.passwordConfirm = pass
        try {
            FirebaseInstallations.getInstance().getToken(true)
                .addOnCompleteListener { task ->
                    if (!task.isSuccessful) {
                        return@addOnCompleteListener
                    }
                    val result: InstallationTokenResult? = task.result
                    signUpViewModel.pushSessionToken = result?.token
                }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        signUpViewModel.registerTempAccount()
    }

    private fun changeStatusBarColor() {
        val window = requireActivity().window
        // statusBarColor has no effect unless the window draws system bar backgrounds. The change
        // applies to the whole activity window and is not undone when this fragment closes.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.TRANSPARENT
    }

    /**
     * Inflates one slide per position from layouts and uses the view itself as the page key.
     * isViewFromObject therefore compares identity, and destroyItem removes that same view.
     */
    inner class WelcomeAdapter : PagerAdapter() {
        private var layoutInflater: LayoutInflater? = null
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // The inflater is looked up again on each call, from the hosting activity.
            layoutInflater = requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val view = layoutInflater!!.inflate(layouts!![position], container, false)
            container.addView(view)
            return view
        }

        override fun getCount(): Int {
            // Relies on layouts being set before the adapter is attached in onViewCreated.
            return layouts!!.size
        }

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            return view === obj
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            val view = obj as View
            container.removeView(view)
        }
    }
}
