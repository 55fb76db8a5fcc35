/*
 * Hosts the app's main screen: it inflates the binding, fills the bottom navigation for the
 * current flavor, chooses the navigation graph's start destination from the authentication state
 * and stored preferences, and then binds the bottom bar to the NavController. onCreate also starts
 * attribution, sets up remote config with live updates, registers a time-change receiver, and
 * installs a layout listener that detects the on-screen keyboard. While the keyboard is open, the
 * bottom bar is swapped for a bullet/number bar. Several flags carry state between callbacks:
 * shouldForceSelect links restore and forceSelectTab to the tab listener, showUpgradeOptionsPage
 * is toggled by onStart and onStop, and the companion flags decide whether a process foreground
 * event shows the PIN screen. onDestroy undoes the registrations made in onCreate.
 */
package com.dorsafen.goalswizard.ui.main

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.IntentFilter
import android.graphics.PorterDuff
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.navigation.NavController
import androidx.navigation.Navigation
import androidx.navigation.ui.NavigationUI
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.play.core.install.model.ActivityResult
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ConfigUpdate
import com.google.firebase.remoteconfig.ConfigUpdateListener
import com.google.firebase.remoteconfig.ConfigUpdateListenerRegistration
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigException
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings
import com.singular.sdk.Singular
import com.singular.sdk.SingularConfig
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.ApplicationUtil
import com.dorsafen.goalswizard.databinding.AppBarLayoutBinding
import com.dorsafen.goalswizard.databinding.ActivityMainBinding
import com.dorsafen.goalswizard.manager.PrefManager
import com.dorsafen.goalswizard.ui.BaseActivity
import com.dorsafen.goalswizard.ui.hideKeyboard
import com.dorsafen.goalswizard.ui.androidwidgets.WidgetProvider
import com.dorsafen.goalswizard.ui.calendar.CalendarActivity
import com.dorsafen.goalswizard.ui.main.googleplay.GooglePlay
import com.dorsafen.goalswizard.ui.main.keyboardbulletnumber.KeyboardBulletNumber
import com.dorsafen.goalswizard.ui.main.more.pin.SetPinType
import com.dorsafen.goalswizard.ui.main.shareobject.sharedialogs.OpenDialog
import com.dorsafen.goalswizard.ui.main.today.timekeeper.StopwatchFragment
import com.dorsafen.goalswizard.ui.main.today.timekeeper.TimeKeeperController
import com.dorsafen.goalswizard.ui.main.today.timekeeper.TimerFragment
import com.dorsafen.goalswizard.ui.main.upgradeoptions.UpgradeOptionsFragment
import com.dorsafen.goalswizard.ui.web.WebActivity
import com.dorsafen.goalswizard.utils.AnalyticsUtils
import com.dorsafen.goalswizard.widgets.WToolbar
import com.dorsafen.goalswizard.wizard.AuthenticationManager
import com.dorsafen.goalswizard.wizard.AuthenticationManager.AuthenticationState
import com.dorsafen.goalswizard.wizard.Wizard
import com.dorsafen.goalswizard.wizard.checkGoalReminders
import com.dorsafen.goalswizard.wizard.checkTaskReminders
import com.dorsafen.goalswizard.wizard.checkUseAppNotification
import com.dorsafen.goalswizard.wizard.convertDpToPixel
import com.dorsafen.goalswizard.wizard.getVersionName
import com.dorsafen.goalswizard.wizard.database.models.Account
import com.dorsafen.goalswizard.wizard.extensions.currentAccount
import java.lang.ref.WeakReference
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Registers with the process lifecycle rather than only its own, so onAppForegrounded and
 * onAppBackgrounded follow the whole app moving between foreground and background.
 */
class MainActivity : BaseActivity(), LifecycleObserver {

    companion object {
        /**
         * onActivityResult treats results carrying this code as the outcome of an app update flow
         * and shows a toast for the three outcomes it knows.
         */
        const val REQUEST_CODE_UPDATE = 2001

        /**
         * Set by goToCalendarPage. While it is true, onAppForegrounded skips the PIN prompt and
         * leaves isFromPictureCaptureScreen untouched.
         */
        var calendarPageIsOpen: Boolean = false
        /**
         * Companion fields are shared by every instance. This filter is built once in init and
         * used in onCreate so that TimeTickReceiver gets minute ticks, time zone changes and
         * manual clock changes.
         */
        var timeTickIntent: IntentFilter? = null
        /**
         * When true, the next process foreground event skips the PIN prompt once, and
         * onAppForegrounded then resets it to false.
         */
        var isFromPictureCaptureScreen: Boolean =
            false

        init {
            timeTickIntent = IntentFilter()
            timeTickIntent?.addAction(Intent.ACTION_TIME_TICK)
            timeTickIntent?.addAction(Intent.ACTION_TIMEZONE_CHANGED)
            timeTickIntent?.addAction(Intent.ACTION_TIME_CHANGED)
        }
    }

    /**
     * Set in onCreate. The public accessors below check ::binding.isInitialized because they can
     * be called before inflation.
     */
    lateinit var binding: ActivityMainBinding
    private var appBarLayout: AppBarLayout? = null
    private var navController: NavController? = null

    /**
     * One-shot flag. When set, the next goals or activities tab selection navigates even if that
     * tab is already selected, instead of popping back to its root. The tab listener clears it
     * when it is used.
     */
    private var shouldForceSelect = false

    private var upgradeOptions: UpgradeOptionsFragment? = null
    /**
     * True from onStart until onStop, so showUpgradeOptionsPage only adds the overlay while the
     * activity is visible, unless upgradeOptionsPage forces it.
     */
    private var showUpgradeOptionsPage = true
    private var timeTickReceiver: TimeTickReceiver? = null
    /**
     * Kept so onDestroy can remove the real-time remote config listener.
     */
    private var configUpdateRegistration: ConfigUpdateListenerRegistration? = null


    @SuppressLint("ResourceType")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Inflate the view binding
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Set the toolbar
        setSupportActionBar(binding.inAppBarLayout.toolbar)

        GooglePlay.init(this)
        OpenDialog.initActivity(this)

        // Makes this activity a process lifecycle observer. onDestroy removes it again, so a
        // destroyed activity does not stay registered with the process-wide owner.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)

        // Singular initialization
        val config = SingularConfig(
            getString(R.string.singular_app_id),
            getString(R.string.singular_app_key)
        ).withSingularLink(intent) { params ->
            val deeplink = params.deeplink
            val passthrough = params.passthrough
            val isDeferred = params.isDeferred
        }
        Singular.init(this, config)

        // Firebase Remote Config initialization
        val remoteConfig: FirebaseRemoteConfig = Firebase.remoteConfig
        val configSettings = remoteConfigSettings {
            // Fetches made within an hour of the last one reuse cached values. Until a fetch
            // activates, reads return the XML defaults set on the next lines.
            minimumFetchIntervalInSeconds = 3600 // 1 hour
        }
        remoteConfig.setConfigSettingsAsync(configSettings)
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)
        // Asynchronous, and the result is not awaited. Values fetched now take effect later,
        // without blocking onCreate.
        remoteConfig.fetchAndActivate()

        // On a real-time update, onUpdate activates the values the library has already fetched, so
        // later reads see them. Errors are only printed.
        val updateHandler = object : ConfigUpdateListener {
            override fun onUpdate(configUpdate: ConfigUpdate) {
                remoteConfig.activate()
            }

            override fun onError(error: FirebaseRemoteConfigException) {
                error.printStackTrace()
            }
        }
        configUpdateRegistration = remoteConfig.addOnConfigUpdateListener(updateHandler)

        appBarLayout = findViewById<AppBarLayout>(R.id.app_bar_container)

        // Setup UI
        binding.navView.rootView.setBackgroundColor(
            ContextCompat.getColor(
                this,
                ApplicationUtil.color.backgroundColor
            )
        )
        // SRC_IN recolours the existing background drawable in the tab bar colour while keeping
        // its shape and alpha.
        binding.navView.background.setColorFilter(
            ContextCompat.getColor(
                this,
                ApplicationUtil.color.tabBarBackgroundColor
            ), PorterDuff.Mode.SRC_IN
        )
        // One colour state list drives both text and icon colour, so the selected tab changes both
        // together.
        val activeTabColors =
            ContextCompat.getColorStateList(this, ApplicationUtil.color.tabBarActiveTabColorStatesDrawable)
        binding.navView.itemTextColor = activeTabColors
        binding.navView.itemIconTintList = activeTabColors
        // The menu must be inflated before setupWithNavController so that its item ids exist to
        // match destinations. The isSuccessWizard flag is checked before isProductivityWizard, and
        // any other case falls back to the default menu.
        binding.navView.inflateMenu(
            when {
                ApplicationUtil.isSuccessWizard -> R.menu.bottom_nav_menu_sw
                ApplicationUtil.isProductivityWizard -> R.menu.bottom_nav_menu_pw
                else -> R.menu.bottom_nav_menu_gw
            }
        )

        // Navigation setup
        navController = Navigation.findNavController(this, R.id.nav_host_fragment)
        // The graph is inflated but not yet assigned, so its start destination can be chosen
        // before the NavController first navigates.
        val navGraph = navController?.navInflater?.inflate(R.navigation.nav_graph)

        // Authenticated starts at setup. Authorized starts at today, or at preview if a temporary
        // username is stored. Undefined starts at preview on first launch and at setup otherwise.
        val authenticationState = AuthenticationManager().authenticationState
        when (authenticationState) {
            AuthenticationState.Authenticated -> navGraph?.setStartDestination(R.id.setup_fragment)
            AuthenticationState.Authorized -> {
                if (PrefManager.tempUsername.isNullOrEmpty()) {
                    navGraph?.setStartDestination(R.id.navigation_today)
                } else {
                    navGraph?.setStartDestination(R.id.preview_fragment)
                }
            }

            AuthenticationState.Undefined -> {
                if (PrefManager.isFirstTimeLaunch) navGraph?.setStartDestination(R.id.preview_fragment) else navGraph?.setStartDestination(
                    R.id.setup_fragment
                )
            }
        }
        if (navGraph != null) {
            // Assigning the graph navigates to the start destination chosen above.
            navController?.graph = navGraph
        }

        // Every destination change recomputes the bottom bar's visibility from the whitelist in
        // navViewIsVisibleFragment.
        navController?.addOnDestinationChangedListener { _, destination, _ ->
            changeNavViewVisibility(destination.id)
        }

        // If navController is null, onCreate returns here, and the receiver, keyboard listener,
        // deactivation listener and PIN check are all skipped. The library installs its own item
        // listener, which loadFragment replaces on the next line, so this order matters.
        NavigationUI.setupWithNavController(binding.navView, navController ?: return)
        loadFragment(binding.navView)

        GooglePlay.checkForUpdates(this, findViewById(android.R.id.content))

        ApplicationUtil.initContext(this)
        AnalyticsUtils.initContext(this)

        KeyboardBulletNumber.initActivity(this)
        binding.keyboardDone.setOnClickListener {
            hideKeyboard(this)
        }

        initKeyboardListener()

        // With 0 the margin is 0, or on API 35 and later minus 24dp converted to pixels.
        setFragmentContainerMargins(0)

        timeTickReceiver = TimeTickReceiver()
        registerReceiver(
            timeTickReceiver,
            timeTickIntent
        )

        // The sync controller's listener holds only a weak reference, so it does not keep this
        // activity alive. The popup is shown on the main thread only if the activity still exists
        // and is not destroyed.
        val activityRef = WeakReference(this)
        Wizard.getInstance().syncController.setOnDeactivateAccountListener {
            GlobalScope.launch(Dispatchers.Main) {
                activityRef.get()?.takeIf { !it.isDestroyed }?.showDeactivatedAccountPopup()
            }
        }

        // On a cold start with a non-empty PIN, the app goes straight to PIN entry. showPinPage
        // ignores the repeated call that onAppForegrounded may make.
        PrefManager.pinCode?.let {
            if (it.isNotEmpty()) {
                showPinPage()
            }
        }
    }

    private fun initKeyboardListener() {
        val decorView = window.decorView
        // Pixel gap below the visible frame above which the gap counts as a keyboard. Smaller
        // gaps, such as a system bar, count as no keyboard.
        val minKeyboardHeight = 150

        // Register an OnGlobalLayoutListener to check keyboard visibility
        decorView.viewTreeObserver.addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                // The Rect is reused on every callback. lastKeyboardHeight starts at -1, so the
                // first layout always applies one state.
                private val visibleFrame = Rect()
                private var lastKeyboardHeight = -1

                override fun onGlobalLayout() {
                    decorView.getWindowVisibleDisplayFrame(visibleFrame)
                    // Example: decor height 2000 with visible bottom 1200 gives a gap of 800,
                    // which is above 150, so the keyboard height is 800. A visible bottom of 1900
                    // gives 100, which counts as 0.
                    val heightDiff = decorView.height - visibleFrame.bottom
                    val keyboardHeight = if (heightDiff > minKeyboardHeight) heightDiff else 0
                    // React only when the keyboard state changes, as the margin update triggers a new layout
                    if (keyboardHeight == lastKeyboardHeight) return
                    lastKeyboardHeight = keyboardHeight
                    if (keyboardHeight > 0) {
                        changeNavViewVisibility(false)
                        // The second argument is the part of the decor that the content root does
                        // not cover, minus the visible top. setKeyboardView subtracts it from the
                        // keyboard height to place the bullet bar.
                        setKeyboardView(keyboardHeight, decorView.height - binding.root.height - visibleFrame.top)
                    } else {
                        changeNavViewVisibility(true)
                        setKeyboardView(0, 0)
                    }
                }
            }
        )
    }

    /**
     * Hiding is unconditional. Showing only happens while the bar is not visible and defers to the
     * destination whitelist, so a closing keyboard never reveals the bar on a screen that hides
     * it.
     */
    private fun changeNavViewVisibility(isVisible: Boolean){
        if(isVisible) {
            if(binding.navView.visibility != View.VISIBLE){
                changeNavViewVisibility(navController?.currentDestination?.id)
            }
        }else{
            binding.navView.visibility = View.GONE
        }
    }

    /**
     * A null id, meaning no current destination, falls to the whitelist's else branch and hides
     * the bar.
     */
    private fun changeNavViewVisibility(destinationId: Int?) {
        if (navViewIsVisibleFragment(destinationId)) {
            binding.navView.visibility = BottomNavigationView.VISIBLE
        } else {
            binding.navView.visibility = BottomNavigationView.GONE
        }
    }

    private fun navViewIsVisibleFragment(destinationId: Int?): Boolean {
        return when (destinationId) {
            R.id.navigation_today,
            R.id.navigation_goals,
            R.id.navigation_activities,
            R.id.navigation_journal,
            R.id.habits_routines_fragment,
            R.id.morningThoughtsFragment,
            R.id.dailyReflectionsFragment,
            R.id.account_status_fragment,
            R.id.app_settings_fragment,
            R.id.calendars_fragment,
            R.id.reality_check_fragment,
            R.id.about_fragment,
            R.id.life_vision_fragment,
            R.id.support_team_fragment,
            R.id.activityStatsFragment,
            R.id.activityToDoStatsFragment,
            R.id.activityRecurringStatsFragment,
            R.id.time_log_fragment -> true
            // Both of these destinations show the bar unless isSuccessWizard is true.
            R.id.account_settings_fragment ->
                !ApplicationUtil.isSuccessWizard
            R.id.navigation_more ->
                !ApplicationUtil.isSuccessWizard
            else -> false
        }
    }

    /**
     * isOpenKeyboard is the keyboard height in pixels, and 0 means closed. With the keyboard open,
     * the bullet bar appears only when KeyboardBulletNumber.selectBulletEditText is set; otherwise
     * nothing changes. Any exception, such as params that are not ConstraintLayout params, is
     * printed and swallowed.
     */
    internal fun setKeyboardView(isOpenKeyboard: Int, divideHeight: Int) {
        try {
            if (isOpenKeyboard > 0) {
                if (KeyboardBulletNumber.selectBulletEditText) {
                    // Shrinks the content by the bullet bar's height so the bar does not cover it.
                    setFragmentContainerMargins(binding.bulletContainer.height)
                    val params = binding.bulletContainer.layoutParams as ConstraintLayout.LayoutParams
                    // Example: a keyboard of 800 with a divideHeight of 100 puts the bar's bottom
                    // margin at 700, directly above the keyboard.
                    params.bottomMargin = isOpenKeyboard - divideHeight
                    binding.bulletContainer.layoutParams = params
                    binding.bulletContainer.visibility = BottomNavigationView.VISIBLE
                    KeyboardBulletNumber.refreshEditText(true)
                }
            } else {
                setFragmentContainerMargins(0)
                binding.bulletContainer.visibility = BottomNavigationView.GONE
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun setFragmentContainerMargins(bottomKeyboardHeight: Int) {
        var bottomHeight = bottomKeyboardHeight
        //Edge To Edge enabling
        if (Build.VERSION.SDK_INT >= 35) {
            // Example: on a density-2.0 screen, 24dp is 48 px, so a requested 48 becomes 0 and a
            // requested 0 becomes -48.
            bottomHeight -= 24f.convertDpToPixel(applicationContext).toInt()
        }

        // Only margin-capable layout params can carry the margin. With any other type, the call
        // does nothing.
        if (binding.coordinatorLayoutMain.layoutParams is ViewGroup.MarginLayoutParams) {
            val p: ViewGroup.MarginLayoutParams = binding.coordinatorLayoutMain.layoutParams as ViewGroup.MarginLayoutParams
            p.bottomMargin = bottomHeight
            binding.coordinatorLayoutMain.requestLayout()
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // -1112 is the default returned when no tab id was saved, and the check below must use the
        // same value.
        val navId = savedInstanceState.getInt("currentNavId", -1112)

        if (navId != -1112) {
            // The flag is set before selecting, so the tab listener navigates to the saved tab
            // instead of popping back to it.
            shouldForceSelect = true
            binding.navView.selectedItemId = navId
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Read back by onRestoreInstanceState under the same key.
        val currentNavId = binding.navView.selectedItemId
        outState.putInt("currentNavId", currentNavId)
    }


    /**
     * Replaces the listener installed by setupWithNavController. It returns true for every item,
     * so the tapped tab is always shown as selected, including ids with no branch here.
     */
    private fun loadFragment(navView: BottomNavigationView) {
        navView.setOnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.navigation_today -> {
                    navController?.navigate(R.id.navigation_today)
                }

                R.id.navigation_goals -> {
                    // The listener runs before the selection changes, so selectedItemId still
                    // holds the previous tab. Reselecting goals pops back to its root instead of
                    // stacking another copy.
                    if (navView.selectedItemId == R.id.navigation_goals && !shouldForceSelect) {
                        navController?.popBackStack(R.id.navigation_goals, false)
                    } else {
                        shouldForceSelect = false
                        navController?.navigate(R.id.navigation_goals)
                        // In the goals flavor, the intro web page opens after navigation only the
                        // first two times. The counter persists in PrefManager.
                        if (ApplicationUtil.isGoalsWizard && PrefManager.openWebPageCountGoals < 2) {
                            PrefManager.openWebPageCountGoals = PrefManager.openWebPageCountGoals + 1
                            openWebPage()
                        }
                    }
                }
                R.id.navigation_activities -> {
                    if (navView.selectedItemId == R.id.navigation_activities && !shouldForceSelect) {
                        navController?.popBackStack(R.id.navigation_activities, false)
                    } else {
                        shouldForceSelect = false
                        navController?.navigate(R.id.navigation_activities)
                    }
                }

                R.id.navigation_journal -> {
                    navController?.navigate(R.id.navigation_journal)
                }

                R.id.navigation_more -> {
                    navController?.navigate(R.id.navigation_more)
                }

                R.id.habits_routines_fragment -> {
                    navController?.navigate(R.id.habits_routines_fragment)
                }
            }

            return@setOnItemSelectedListener true
        }
    }

    /**
     * Shows the overlay even while showUpgradeOptionsPage is false, then restores the previous
     * flag so the lifecycle gating is unchanged.
     */
    fun upgradeOptionsPage() {
        val previousShowUpgradeOptionsPage = showUpgradeOptionsPage
        showUpgradeOptionsPage = true
        showUpgradeOptionsPage()
        showUpgradeOptionsPage = previousShowUpgradeOptionsPage
    }

    /**
     * Each call replaces the container with a new fragment instance. commitAllowingStateLoss lets
     * the transaction run after onSaveInstanceState without throwing.
     */
    fun showUpgradeOptionsPage() {
        if (showUpgradeOptionsPage && ::binding.isInitialized) {
            binding.navView.visibility = View.GONE
            upgradeOptions = UpgradeOptionsFragment.newInstance()
            supportFragmentManager.beginTransaction()
                .replace(R.id.upgrade_options_container, upgradeOptions ?: return).commitAllowingStateLoss()
        }
    }

    fun removeUpgradeOptionsPage() {
        // The bottom bar comes back only when no temporary username is stored.
        if (PrefManager.tempUsername.isNullOrEmpty()) {
            binding.navView.visibility = View.VISIBLE
        }
        if (upgradeOptions != null) {
            supportFragmentManager.beginTransaction()
                .remove(upgradeOptions ?: return).commit()
            upgradeOptions = null
        }
    }

    private fun openWebPage() {
        // WebActivity reads these extras by these keys.
        val intent = Intent(this, WebActivity::class.java)
        intent.putExtra("title", resources.getString(R.string.learn_more_title_goals))
        intent.putExtra("url", resources.getString(R.string.learn_more_url_goals))
        intent.putExtra("videoUrl", resources.getString(R.string.intro_my_goals_video_url))
        intent.putExtra("imageId", R.drawable.intro_my_goals)
        startActivity(intent)
    }

    /**
     * Lets other screens make the next goals or activities tab tap navigate even if that tab is
     * already selected.
     */
    fun forceSelectTab() {
        shouldForceSelect = true
    }

    /**
     * Returns null until onCreate has inflated the binding.
     */
    fun getBottomNav(): BottomNavigationView? {
        return if (::binding.isInitialized) {
            binding.navView
        } else {
            null
        }
    }

    /**
     * Reads binding directly, so it may only be used after onCreate has set it.
     */
    private val toolbar: AppBarLayoutBinding
        get() = binding.inAppBarLayout

    override fun getToolbarView(): WToolbar? {
        return if (::binding.isInitialized) {
            binding.inAppBarLayout.toolbar
        } else {
            super.getToolbarView()
        }
    }

    override fun getAppBarView(): AppBarLayout? {
        return if (::binding.isInitialized) {
            binding.inAppBarLayout.appBarContainer
        } else {
            super.getAppBarView()
        }
    }

    override fun getAppBarLeftView(): LinearLayout {
        return toolbar.leftContainer
    }

    override fun getAppBarRightView(): LinearLayout {
        return toolbar.rightContainer
    }

    override fun onStart() {
        // Set before super.onStart so fragments that start during it may show the upgrade overlay.
        showUpgradeOptionsPage = true
        super.onStart()
        // Reminders and usage counting only run when an account is signed in.
        if (Account.currentAccount() != null) {
            val id = intent.getIntExtra("selectedNotifyId", 0)
            checkOccurrenceReminders()
            checkRoutineReminders()
            checkGoalReminders()
            // Example: with usedAppCount at 2 and an extra of 3, the count becomes 3, which is not
            // below 3, so no usage notification is scheduled.
            if (id == 3 && PrefManager.usedAppCount <= 3) {
                PrefManager.usedAppCount = PrefManager.usedAppCount + 1
            }
            if (PrefManager.usedAppCount < 3) {
                createNotificationForUse()
            }
        }
    }

    override fun onStop() {
        // Refreshes the widget before the overlay flag is cleared. The extra is reset after super,
        // so a later onStart with the same intent does not count again.
        updateTaskWidget()
        showUpgradeOptionsPage = false
        super.onStop()
        intent.putExtra("selectedNotifyId", 0)
    }

    private fun updateTaskWidget() {
        // runOnUiThread runs the block at once when already on the main thread and posts it
        // otherwise.
        runOnUiThread {
            WidgetProvider.sendRefreshBroadcast(this)
        }
    }

    /**
     * Passes true to checkTaskReminders only on the first start after the version name changes.
     * The stored version is updated first, so later starts pass false.
     */
    private fun checkOccurrenceReminders() {
        val versionName = getVersionName(this)
        val notifyOccurrence = versionName != PrefManager.appVersionForReminder
        if (notifyOccurrence)
            PrefManager.appVersionForReminder = versionName
        checkTaskReminders(notifyOccurrence)
    }

    private fun checkRoutineReminders() {
        // runBlocking holds the calling thread until checkRoutineRemindersAsync finishes, so
        // onStart continues only after routine reminders are checked.
        runBlocking {
            checkRoutineRemindersAsync()
        }
    }

    private fun createNotificationForUse() {
        // Any flavor string other than the first two maps to the last type.
        val notifyType = when (ApplicationUtil.flavor) {
            "SuccessWizard" -> "SuccessWizard"
            "ProductivityWizard" -> "ProductivityWizard"
            else -> "GoalsWizard"
        }
        val date = Calendar.getInstance()
        val dd = date.get(Calendar.DATE)
        // Calendar is lenient, so overflow rolls into the next month. Example: the 30th of a
        // 31-day month plus 3 becomes the 2nd of the next month, at the current time of day.
        date.set(Calendar.DATE, dd + 3)
        checkUseAppNotification(notifyType, date.time)
    }


    internal fun showDeactivatedAccountPopup() {
        // The dialog is not cancelable, so only OK dismisses it. OK launches
        // confirmDeactivatedAccount on the main thread.
        AlertDialog.Builder(ContextThemeWrapper(this, R.style.AlertDialogCustom)).setTitle(R.string.account_status)
            .setMessage(
                this.getString(
                    R.string.deactivate_account_message,
                    Account.currentAccount()?.email
                )
            )
            .setPositiveButton(this.getString(R.string.ok)) { _, _ ->
                GlobalScope.launch(Dispatchers.Main) { confirmDeactivatedAccount(this@MainActivity) }
            }
            .setCancelable(false)
            .create()
            .show()
    }

    fun goToCalendarPage() {
        // The flag is set before starting the calendar, so the next process foreground event skips
        // the PIN prompt.
        calendarPageIsOpen = true
        startActivity(Intent(this, CalendarActivity::class.java))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        var toastMessage = ""
        // Only the update request code is handled. Any other result code leaves the message empty,
        // and no toast is shown.
        if (requestCode == REQUEST_CODE_UPDATE) {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    toastMessage = getString(R.string.update_completed_successfully)
                }

                Activity.RESULT_CANCELED -> {
                    toastMessage = getString(R.string.update_canceled)
                }

                ActivityResult.RESULT_IN_APP_UPDATE_FAILED -> {
                    toastMessage = getString(R.string.update_failed)
                }
            }
            if (toastMessage.isNotEmpty()) {
                Toast.makeText(this, toastMessage, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Fires when the app process moves to the foreground, which can also happen right after
     * onCreate has already called showPinPage.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onAppForegrounded() {
        if (!calendarPageIsOpen) {
            if (PrefManager.pinCode?.isNotEmpty() == true && !isFromPictureCaptureScreen) {
                showPinPage()
            }
            isFromPictureCaptureScreen = false
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onAppBackgrounded() {
    }

    private fun showPinPage() {
        // Navigates only when the current destination is not already the PIN screen, so repeated
        // calls from onCreate and onAppForegrounded do not stack copies. It opens the screen in
        // Enter mode.
        val destinationId = getDestinationId()
        if (destinationId == null || destinationId != R.id.setPinFragment) {
            navController?.navigate(
                R.id.setPinFragment,
                bundleOf("screen_type" to SetPinType.Enter)
            )
        }
    }

    override fun onBackPressed() {
        // Without the upgrade overlay, the first timer or stopwatch fragment found among this
        // activity's fragments closes the time keeper. Then back finishes the activity from today
        // and performs the default back elsewhere.
        if (upgradeOptions == null) {
            val fragments = supportFragmentManager.fragments
            for (fragment in fragments) {
                if (fragment is TimerFragment || fragment is StopwatchFragment) {
                    TimeKeeperController.onClose()
                    break
                }
            }
            val destinationId = getDestinationId()
            if (destinationId != null && destinationId == R.id.navigation_today) {
                finish()
            } else {
                super.onBackPressed()
            }
        } else {
            super.onBackPressed()
        }
    }

    private fun getDestinationId(): Int? {
        return navController?.currentDestination?.id
    }

    override fun onDestroy() {
        // Undoes onCreate's registrations. unregisterReceiver throws if the receiver was never
        // registered, for example when onCreate returned early at setupWithNavController, so the
        // exception is caught and printed.
        ProcessLifecycleOwner.get().lifecycle.removeObserver(this)
        configUpdateRegistration?.remove()
        configUpdateRegistration = null
        try {
            unregisterReceiver(timeTickReceiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        super.onDestroy()
    }
}
