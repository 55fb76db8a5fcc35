/*
 * Hosts the habits and routines screen: a two-page pager with a hidden tab strip and swiping
 * turned off, so the page shown comes from the tab position kept in the activity-scoped
 * HabitsViewModel. Child pages ask for actions by posting values to shared LiveData fields.
 * onViewCreated observes each field, runs the matching navigation or upgrade dialog, then resets
 * the field to null so each request is handled once. Adding and sharing check the account plan
 * first, and a blocked request opens an upgrade dialog that logs a Singular impression event. A
 * timeline listener, added in onViewCreated and removed in onDestroyView, rebuilds the screen when
 * the calendar day changes.
 */
package com.dorsafen.goalswizard.ui.main.habits

import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.navigation.NavOptions
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.singular.sdk.Singular
import com.dorsafen.goalswizard.ApplicationUtil
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.HabitsRoutinesFragmentBinding
import com.dorsafen.goalswizard.extensions.getDayOfYear
import com.dorsafen.goalswizard.manager.PrefManager
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.ui.TimeLineController
import com.dorsafen.goalswizard.ui.UpdateTimeLineListener
import com.dorsafen.goalswizard.ui.main.MainActivity
import com.dorsafen.goalswizard.ui.main.activities.ActivitiesViewModel
import com.dorsafen.goalswizard.ui.main.activities.ActivityDetailsViewModel
import com.dorsafen.goalswizard.ui.main.guide.MiniGuideType
import com.dorsafen.goalswizard.utils.AnalyticsUtils
import com.dorsafen.goalswizard.wizard.DAL
import com.dorsafen.goalswizard.wizard.removeTime
import com.dorsafen.goalswizard.wizard.database.models.Account
import com.dorsafen.goalswizard.wizard.database.models.Task
import com.dorsafen.goalswizard.wizard.extensions.currentAccount
import com.dorsafen.goalswizard.wizardenums.ActivityDetailState
import java.util.Date
import org.json.JSONObject

class HabitsRoutinesFragment : BaseFragment(false) {
    private var _binding: HabitsRoutinesFragmentBinding? = null
    /**
     * Non-null view of the binding, valid only between onCreateView and onDestroyView; reading it
     * after _binding is cleared throws.
     */
    private val binding get() = _binding!!
    private var habitsRoutinesPagerAdapter: HabitsRoutinesPagerAdapter? = null
    /**
     * These three view models are activity-scoped, so the child pager pages share the same
     * instances and can post requests that this fragment observes.
     */
    private val activityDetailsViewModel: ActivityDetailsViewModel by activityViewModels()
    private val habitsViewModel: HabitsViewModel by activityViewModels()
    private val activitiesViewModel: ActivitiesViewModel by activityViewModels()
    private val habitCategoriesViewModel: HabitCategoriesViewModel by viewModels()
    /**
     * Day of year for today with the time part removed, so two moments on the same date compare
     * equal.
     */
    private var selectedDay = removeTime(Date())?.getDayOfYear()
    /**
     * Called by TimeLineController while this view exists. When the current day no longer matches
     * selectedDay, it navigates to this same destination with the same arguments and pops the old
     * entry inclusively, which replaces the screen with a fresh one for the new date. Example:
     * selectedDay 100 at 23:59 and a callback after midnight gives 101, so the screen is rebuilt
     * and selectedDay becomes 101.
     */
    private val timeLineUpdateListener = object : UpdateTimeLineListener {
        override fun onUpdateTimeLine() {
            val day = removeTime(Date())?.getDayOfYear()
            if (day != selectedDay) {
                // With no host activity there is nothing to navigate within, so the check is
                // skipped and selectedDay is left unchanged.
                if (activity == null) {
                    return
                }
                navController?.navigate(
                    R.id.habits_routines_fragment, arguments, NavOptions.Builder()
                        .setPopUpTo(R.id.habits_routines_fragment, true)
                        .build()
                )
                selectedDay = day
            }
        }
    }

    companion object {
        private const val POSITION = "position"

        /**
         * Creates a pager page with its index stored under the "position" key: index 0 gives
         * OtherRoutinesFragment, and every other index gives HabitsFragment.
         */
        fun newInstance(position: Int): Fragment {
            val bundle = Bundle()
            bundle.putInt(POSITION, position)
            val fragment =
                when (position) {
                    0 -> OtherRoutinesFragment()
                    else -> HabitsFragment()
                }
            fragment.arguments = bundle
            return fragment
        }
    }

    override val screenEventName: String
        get() = "Habits &amp; Routines"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed so onCreateOptionsMenu and onOptionsItemSelected are called for this fragment.
        setHasOptionsMenu(true)
        onBoardingViewModel.addStep(screenEventName)
        // The onboarding view event is sent only during onboarding and only when a temporary
        // username is stored and not empty.
        if (onBoardingViewModel.isOnBoardingProcess() && PrefManager.getTempUsername()
                ?.isNotEmpty() == true
        ) {
            AnalyticsUtils.sendEvent(AnalyticsUtils.AnalyticsEvents.HabitsRoutinesOnboardingView)
        }
        // Handles only the activity-details action id. The object must be a Task, and any other
        // type is dropped without navigating. The task is stored in the shared details view model
        // before navigation so the details screen can read it.
        activitiesViewModel.setOnNavigationListener { actionId, `object` ->
            if (actionId == R.id.habitsFragment_to_activityDetailsFragment) {
                val task = `object` as? Task ?: return@setOnNavigationListener
                activityDetailsViewModel.setTask(task)
                navigateToFragment(
                    R.id.habits_routines_fragment, actionId
                )
            }
        }
        // During onboarding this raises a flag that onStop consumes to show the upgrade options
        // page once the user leaves this screen.
        if (onBoardingViewModel.isOnBoardingProcess()) {
            onBoardingViewModel.showUpgradeOptions = true
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        setTitle(getString(R.string.habits_and_routines), false)
        _binding = HabitsRoutinesFragmentBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        AnalyticsUtils.sendEvent(AnalyticsUtils.AnalyticsEvents.HabitsRoutinesView)
        // The root view must be focusable and focused to receive key events, or the back-key
        // handler below never runs.
        this.view?.isFocusableInTouchMode = true
        this.view?.requestFocus()
        this.view?.setOnKeyListener { _, keyCode, _ ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // Back goes to the today destination without removing it, and returning true
                // consumes the key so the default back handling does not run as well.
                navController?.popBackStack(R.id.navigation_today, false)
                return@setOnKeyListener true
            }
            false
        }
        // Without a MainActivity host the pager, observers, timeline listener and plus button are
        // never set up.
        val mainActivity = getMainActivity() ?: return
        habitsRoutinesPagerAdapter = HabitsRoutinesPagerAdapter(mainActivity)
        binding.viewPager.adapter = habitsRoutinesPagerAdapter
        // Swiping is turned off and the tab strip is hidden below, so the page only changes when
        // code sets currentItem.
        binding.viewPager.isUserInputEnabled = false
        val tabTitles = ArrayList<String>().apply {
            add(getString(R.string.habits))
            add(getString(R.string.other_routines))
        }
        // Tab labels map by index: position 0 is the habits title and position 1 is the other
        // routines title.
        TabLayoutMediator(
            binding.tabLayout,
            binding.viewPager
        ) { tab, position -> tab.text = tabTitles[position] }.attach()
        binding.tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // Stores the chosen tab in the activity-scoped view model so it survives this
                // fragment being rebuilt. A null tab is stored as 0.
                habitsViewModel.tabPosition = tab?.position ?: 0
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {}

            override fun onTabReselected(tab: TabLayout.Tab?) {}
        })
        binding.tabLayout.visibility = View.GONE
        // Each observer follows the same pattern: act on a non-null value, then set the field to
        // null. The null write notifies the observer again, and the null check ignores it, so a
        // request is not repeated when the view is recreated and observation starts again.
        habitsViewModel.addHabit.observe(viewLifecycleOwner) {
            if (it != null) {
                // The posted value is the current number of habits, which addHabit compares
                // against the free-plan limit.
                addHabit(it)
                habitsViewModel.addHabit.value = null
            }
        }
        activitiesViewModel.addRecurring.observe(viewLifecycleOwner) {
            if (it != null) {
                addActivity()
                activitiesViewModel.addRecurring.value = null
            }
        }
        habitsViewModel.shareTask.observe(viewLifecycleOwner) {
            if (it != null) {
                shareTask(it)
                habitsViewModel.shareTask.value = null
            }
        }
        habitsViewModel.tracingHistoryPageSelectedTask.observe(viewLifecycleOwner) {
            if (it != null) {
                openTrackingHistoryPage(it)
                habitsViewModel.tracingHistoryPageSelectedTask.value = null
            }
        }
        habitsViewModel.editTask.observe(viewLifecycleOwner) {
            if (it != null) {
                editHabit(it)
                habitsViewModel.editTask.value = null
            }
        }
        activitiesViewModel.openActivityDetailsFragment.observe(viewLifecycleOwner) {
            if (it != null) {
                editRecurring(it)
                activitiesViewModel.openActivityDetailsFragment.value = null
            }
        }
        activitiesViewModel.openMiniGuideFragment.observe(viewLifecycleOwner) {
            if (it != null) {
                openMiniGuides()
                activitiesViewModel.openMiniGuideFragment.value = null
            }
        }
        habitsViewModel.openMiniGuideFragment.observe(viewLifecycleOwner) {
            if (it != null) {
                openMiniGuides()
                habitsViewModel.openMiniGuideFragment.value = null
            }
        }
        habitsViewModel.subTask.observe(viewLifecycleOwner) {
            if (it != null) {
                setOnSubTaskItemClickListener(it)
                habitsViewModel.subTask.value = null
            }
        }
        habitsViewModel.subRoutine.observe(viewLifecycleOwner) {
            if (it != null) {
                setOnSubRoutineItemClickListener(it)
                habitsViewModel.subRoutine.value = null
            }
        }
        habitsViewModel.statusFragment.observe(viewLifecycleOwner) {
            if (it != null) {
                openStatusFragment()
                habitsViewModel.statusFragment.value = null
            }
        }
        habitsViewModel.addRoutine.observe(viewLifecycleOwner) {
            if (it != null) {
                addRoutine(it)
                habitsViewModel.addRoutine.value = null
            }
        }
        habitsViewModel.addRoutineWithCategory.observe(viewLifecycleOwner) {
            if (it != null) {
                addRoutineWithCategory(it)
                habitsViewModel.addRoutineWithCategory.value = null
            }
        }
        habitsViewModel.addDiary.observe(viewLifecycleOwner) {
            if (it != null) {
                openJournalFragment(it)
                habitsViewModel.addDiary.value = null
            }
        }
        // Posting defers the selection to the view's message queue, after this setup pass, so the
        // adapter and mediator are attached before the saved tab position is restored.
        binding.viewPager.post {
            binding.tabLayout.getTabAt(habitsViewModel.tabPosition)?.select()
            binding.viewPager.currentItem = habitsViewModel.tabPosition
        }
        // Paired with the removal in onDestroyView. The listener navigates through this fragment,
        // so it must not outlive the view.
        TimeLineController.addTimeLineListener(timeLineUpdateListener)
        movePlusButton(binding.plusButton, binding.plusButtonContainer) {
            addActivity()
        }
    }

    private fun openJournalFragment(task: Task) {
        val args = Bundle()
        // The journal screen receives the task's id and name under these keys.
        args.putLong("object_id", task.objectId)
        args.putString("object_name", task.name)
        navigateToFragment(
            R.id.habits_routines_fragment,
            R.id.action_habitsRoutinesFragment_to_navigation_journal,
            args
        )
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.activities, menu)
    }

    /**
     * Returns true for every item, including ids not handled here.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.stats -> recurringStats()
            R.id.dashboard -> dashboard()
            R.id.display_options -> activitiesViewModel.showRecurringDisplayOptionsDialogFragment.value = true
            R.id.plus -> addActivity()
        }
        return true
    }

    private fun habitStats() {
        if (ApplicationUtil.flavor == "ProductivityWizard") {
            val args = Bundle()
            args.putBoolean("is_habit_stats", true)
            navigateToFragment(
                R.id.habits_routines_fragment,
                R.id.habitsFragment_to_activityStatsFragment,
                args
            )
        } else {
            val args = Bundle()
            args.putBoolean("is_habit_stats", true)
            navigateToFragment(
                R.id.habits_routines_fragment,
                R.id.habitsFragment_to_activityRecurringStatsFragment,
                args
            )
        }
    }

    private fun recurringStats() {
        // One build flavor opens the general stats screen with selectPos 1; every other flavor
        // opens the recurring stats screen with no arguments.
        if (ApplicationUtil.flavor == "ProductivityWizard") {
            val args = bundleOf(Pair("selectPos", 1))
            navigateToFragment(
                R.id.habits_routines_fragment,
                R.id.habitsFragment_to_activityStatsFragment,
                args
            )
        } else {
            navigateToFragment(
                R.id.habits_routines_fragment,
                R.id.habitsFragment_to_activityRecurringStatsFragment
            )
        }
    }

    private fun dashboard() {
        // The plan comes from the current account. If there is no account or its plan is null, the
        // plan authorized by the account manager is used.
        val plan =
            Account.currentAccount()?.plan ?: DAL.getInstance().accountManager.authorizedPlan
        // Only Premium reaches the dashboard tips; every other plan gets the upgrade dialog.
        if (plan != Account.Plan.Premium) {
            val appNamePremium = ApplicationUtil.getString().appNamePremium
            openDialog(
                appNamePremium,
                getString(R.string.share_dashboard_access, ApplicationUtil.getString().appNamePremium)
            )
        } else {
            navigateToFragment(
                R.id.habits_routines_fragment,
                R.id.action_habitsFragment_to_dashboardTipsFragment
            )
        }
    }

    private fun openMiniGuides() {
        val args = Bundle()
        // Opens the mini guide preset to the Activities guide type.
        args.putSerializable("GUIDE_TYPE", MiniGuideType.Activities)
        navigateToFragment(
            R.id.habits_routines_fragment,
            R.id.action_habitsFragment_to_miniGuideFragment,
            args
        )
    }

    /**
     * Free plans are limited to three habits: a count of 2 proceeds to the category picker, while
     * 3 or more shows the upgrade dialog. Other plans always proceed. This dialog has no title,
     * unlike openDialog, but it logs the same Singular event and passes the same bundle to the
     * upgrade page.
     */
    private fun addHabit(habitsDataSourceSize: Int) {
        val plan =
            Account.currentAccount()?.plan ?: DAL.getInstance().accountManager.authorizedPlan
        if (plan == Account.Plan.Free) {
            if (habitsDataSourceSize >= 3) {
                val message =
                    getString(R.string.to_set_more_than_3_habits_please_upgrade_to, ApplicationUtil.getString().appNamePro)
                val bundle = bundleOf(
                    "triggered_by" to message,
                    "previous_screen" to screenEventName
                )
                val jsonObject = JSONObject().apply {
                    put("layout", "Upgrade Account Popup")
                    put("triggered_by", bundle.getString("triggered_by"))
                    put("previous_screen", bundle.getString("previous_screen"))
                }
                Singular.eventJSON("subscription_impression", jsonObject)
                val dialog = AlertDialog.Builder(
                    ContextThemeWrapper(
                        requireContext(),
                        R.style.AlertDialogCustom
                    )
                )
                    .setMessage(message)
                    .setPositiveButton(
                        getString(R.string.ok)
                    ) { _, _ ->
                        openUpgradeAccountPage(
                            R.id.habits_routines_fragment,
                            R.id.habitsFragment_to_accountStatusFragment,
                            R.id.habitsFragment_to_accountStatusNewFragment,
                            bundle
                        )
                    }.create()
                dialog.show()
            } else {
                activityDetailsViewModel.state = ActivityDetailState.ADD_ROUTINE
                navigateToFragment(
                    R.id.habits_routines_fragment,
                    R.id.habitsFragment_to_habitCategoriesFragment
                )
            }
        } else {
            activityDetailsViewModel.state = ActivityDetailState.ADD_ROUTINE
            navigateToFragment(
                R.id.habits_routines_fragment,
                R.id.habitsFragment_to_habitCategoriesFragment
            )
        }
    }

    /**
     * Shared by the plus button, the menu plus item and addRecurring requests. It stops before
     * navigating when checkLimitations shows a dialog.
     */
    private fun addActivity() {
        if (!checkLimitations()) {
            return
        }
        activityDetailsViewModel.state = ActivityDetailState.ADD_ROUTINE
        navigateToFragment(
            R.id.habits_routines_fragment,
            R.id.habitsFragment_to_habitCategoriesFragment
        )
    }

    /**
     * dayPartType is passed through to the examples screen along with type 0 and goalTypeId 0.
     */
    private fun addRoutine(dayPartType: Int) {
        activityDetailsViewModel.state = ActivityDetailState.ADD_ROUTINE
        val args = Bundle()
        args.putInt("type", 0)
        args.putLong("goalTypeId", 0)
        args.putInt("dayPartType", dayPartType)
        navigateToFragment(
            R.id.habits_routines_fragment,
            R.id.habitsFragment_to_examplesFragment,
            args
        )
    }

    private fun addRoutineWithCategory(type: Long) {
        // Types of 100 or more, except the daily ritual type, go to the generic examples screen
        // with zero type ids. All others go to the habit example screen with the type as
        // taskTypeObjectID. Example: 150 opens examples, while 5 or DAILY_RITUAL_TYPE_ID opens the
        // habit example screen.
        if(type >= 100 && type != Task.DAILY_RITUAL_TYPE_ID) {
            activityDetailsViewModel.state = ActivityDetailState.ADD_ROUTINE
            val args = Bundle()
            args.putInt("type", 0)
            args.putLong("goalTypeId", 0)
            navigateToFragment(
                R.id.habits_routines_fragment,
                R.id.habitsFragment_to_examplesFragment,
                args
            )
        } else {
            activityDetailsViewModel.state = ActivityDetailState.ADD_ROUTINE
            val args = Bundle()
            args.putLong("taskTypeObjectID", type)
            navigateToFragment(
                R.id.habits_routines_fragment,
                R.id.habitsFragment_to_habit_example_fragment,
                args
            )
        }
    }

    /**
     * Returns false after showing an upgrade dialog when a free account already has 3 or more
     * recurring items or 3 or more habits; either count alone is enough. Example: 1 recurring and
     * 3 habits blocks. Paid plans always pass.
     */
    private fun checkLimitations(): Boolean {
        val plan =
            Account.currentAccount()?.plan ?: DAL.getInstance().accountManager.authorizedPlan
        val advancedPremiumPlanName = ApplicationUtil.getString().advancedOrPremium
        if (plan == Account.Plan.Free &&
            (activitiesViewModel.recurringCount() >= 3 || activitiesViewModel.habitsCount() >= 3)
        ) {
            openDialog(
                advancedPremiumPlanName,
                "To set more than 3 Activities please upgrade to $advancedPremiumPlanName account"
            )
            return false
        }
        return true
    }

    private fun shareTask(task: Task) {
        val plan =
            Account.currentAccount()?.plan ?: DAL.getInstance().accountManager.authorizedPlan
        // Sharing is available only on Premium. The share screen gets the task id, the fixed type
        // "task" and the name.
        if (plan != Account.Plan.Premium) {
            val appNamePremium = ApplicationUtil.getString().appNamePremium
            openDialog(
                appNamePremium,
                getString(R.string.to_share_a_activity_please_upgrade_to_appName, appNamePremium)
            )
        } else {
            val args = Bundle()
            args.putLong("objectId", task.objectId)
            args.putString("objectType", "task")
            args.putString("objectName", task.name)
            navigateToFragment(
                R.id.habits_routines_fragment,
                R.id.action_habitsFragment_to_shareFragment,
                args
            )
        }
    }

    /**
     * Shows the upgrade dialog with the plan name as title, after logging a
     * subscription_impression event whose fields copy the bundle values. OK passes both
     * account-status action ids and the same bundle to openUpgradeAccountPage.
     */
    private fun openDialog(plan: String, msg: String) {
        val bundle = bundleOf(
            "triggered_by" to msg,
            "previous_screen" to screenEventName
        )
        val jsonObject = JSONObject().apply {
            put("layout", "Upgrade Account Popup")
            put("triggered_by", bundle.getString("triggered_by"))
            put("previous_screen", bundle.getString("previous_screen"))
        }
        Singular.eventJSON("subscription_impression", jsonObject)
        val dialog = AlertDialog.Builder(
            ContextThemeWrapper(
                requireContext(),
                R.style.AlertDialogCustom
            )
        )
            .setTitle(plan)
            .setMessage(msg)
            .setPositiveButton(
                getString(R.string.ok)
            ) { _, _ ->
                openUpgradeAccountPage(
                    R.id.habits_routines_fragment,
                    R.id.habitsFragment_to_accountStatusFragment,
                    R.id.habitsFragment_to_accountStatusNewFragment,
                    bundle
                )
            }.create()
        dialog.show()
    }

    private fun openTrackingHistoryPage(task: Task) {
        val bundle = bundleOf(Pair("habit_task_object_id", task.objectId))
        navigateToFragment(
            R.id.habits_routines_fragment,
            R.id.action_habitsFragment_to_trackingHistoryFragment,
            bundle
        )
    }

    private fun editHabit(task: Task) {
        activityDetailsViewModel.state = ActivityDetailState.EDIT_ACTIVITY
        activityDetailsViewModel.setTask(task)
        navigateToFragment(
            R.id.habits_routines_fragment,
            R.id.habitsFragment_to_activityDetailsFragment
        )
    }

    /**
     * Routes through activitiesViewModel.navigate with the same action id that the listener
     * registered in onCreate reacts to. That listener casts the object to Task, stores it and
     * navigates. The edit state is set first so the details screen opens in edit mode.
     */
    private fun editRecurring(`object`: Any) {
        activityDetailsViewModel.state = ActivityDetailState.EDIT_ACTIVITY
        activitiesViewModel.navigate(
            R.id.habitsFragment_to_activityDetailsFragment,
            `object`
        )
    }

    /**
     * Sub tasks and sub routines both store the task in the shared details view model, then open
     * their own detail screens. A null task does nothing.
     */
    private fun setOnSubTaskItemClickListener(subTask: Task?) {
        if (subTask != null) {
            activityDetailsViewModel.setTask(subTask)
            navigateToFragment(
                R.id.habits_routines_fragment,
                R.id.habitsFragment_to_subTaskDetailFragment
            )
        }
    }

    private fun setOnSubRoutineItemClickListener(subTask: Task?) {
        if (subTask != null) {
            activityDetailsViewModel.setTask(subTask)
            navigateToFragment(
                R.id.habits_routines_fragment,
                R.id.habitsFragment_to_subRoutineDetailFragment
            )
        }
    }

    /**
     * Opens the upgrade page directly, without a dialog or impression event, using a fixed
     * routine-limit message as the trigger.
     */
    private fun openStatusFragment() {
        val message = "Your free account is limited to 3 Routines"
        val bundle = bundleOf(
            "triggered_by" to message,
            "previous_screen" to screenEventName
        )
        openUpgradeAccountPage(
            R.id.habits_routines_fragment,
            R.id.habitsFragment_to_accountStatusFragment,
            R.id.habitsFragment_to_accountStatusNewFragment,
            bundle
        )
    }

    override fun onStop() {
        super.onStop()
        // The flag is cleared before the page is shown, so the upgrade options page appears only
        // once per onboarding visit.
        if (onBoardingViewModel.showUpgradeOptions) {
            onBoardingViewModel.showUpgradeOptions = false
            (activity!! as MainActivity).showUpgradeOptionsPage()
        }
    }

    override fun onDestroyView() {
        // The listener is removed before the binding is cleared, so no day-change callback runs
        // against a view that has been destroyed.
        TimeLineController.removeTimeChangeListener(timeLineUpdateListener)
        _binding = null
        super.onDestroyView()
    }
}
