package com.dorsafen.goalswizard.ui.main.activities

import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.SearchView
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.activityViewModels
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.singular.sdk.Singular
import com.dorsafen.goalswizard.ApplicationUtil
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.FragmentActivitiesBinding
import com.dorsafen.goalswizard.dialogs.DisplayOptionsDialogFragment
import com.dorsafen.goalswizard.extensions.getDayOfYear
import com.dorsafen.goalswizard.manager.PrefManager
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.ui.TimeLineController
import com.dorsafen.goalswizard.ui.UpdateTimeLineListener
import com.dorsafen.goalswizard.ui.init
import com.dorsafen.goalswizard.ui.main.MainActivity
import com.dorsafen.goalswizard.ui.main.activities.reschedule.RescheduleViewModel
import com.dorsafen.goalswizard.ui.main.coachmarks.CoachMarkController
import com.dorsafen.goalswizard.ui.main.coachmarks.CoachMarkModel
import com.dorsafen.goalswizard.ui.main.coachmarks.Page
import com.dorsafen.goalswizard.ui.main.coachmarks.getViewPosition
import com.dorsafen.goalswizard.ui.main.guide.MiniGuideType
import com.dorsafen.goalswizard.ui.main.utils.LimitedItemsType
import com.dorsafen.goalswizard.ui.main.utils.numberOfFreeItems
import com.dorsafen.goalswizard.utils.AnalyticsUtils
import com.dorsafen.goalswizard.widgets.WViewPager
import com.dorsafen.goalswizard.wizard.DAL
import com.dorsafen.goalswizard.wizard.database.models.Account
import com.dorsafen.goalswizard.wizard.database.models.Task
import com.dorsafen.goalswizard.wizard.extensions.currentAccount
import com.dorsafen.goalswizard.wizard.removeTime
import com.dorsafen.goalswizard.wizardenums.ActivityDetailState
import org.json.JSONObject
import java.util.Date

/**
 * Fragment hosting the activities pager. Most decisions branch on
 * binding.tabLayout.selectedTabPosition: 0 means the to-do tab and any other value means the
 * recurring tab.
 */
class ActivitiesFragment : BaseFragment(false) {

    /**
     * Holds the view binding only while the view exists; onDestroyView sets it back to null.
     */
    private var _binding: FragmentActivitiesBinding? = null

    /**
     * Throws a NullPointerException if read before onCreateView or after onDestroyView. Callbacks
     * that may outlive the view, such as the coach-mark lambda, read _binding instead.
     */
    private val binding get() = _binding!!

    /**
     * Scoped to the activity, so a task set here is the same object the details screen gets when
     * it obtains this view model from the activity.
     */
    private val activityDetailsViewModel: ActivityDetailsViewModel by activityViewModels()

    private val activitiesViewModel: ActivitiesViewModel by activityViewModels()

    /**
     * Activity-scoped like the others; the navigation listener in onCreate fills it before opening
     * the reschedule screen.
     */
    private val rescheduleViewModel: RescheduleViewModel by activityViewModels()

    /**
     * These six dialogs are created once per fragment instance and reused on every show. The to-do
     * and recurring option dialogs are the entry points. They open the card-option and tag-filter
     * dialogs for their own tab.
     */
    private val cardOptionsDisplayOptionsTodoDialogFragment = DisplayOptionsDialogFragment()
    private val cardOptionsDisplayOptionsRecurringDialogFragment = DisplayOptionsDialogFragment()
    private val todoDisplayOptionsDialogFragment = DisplayOptionsDialogFragment()
    private val recurringDisplayOptionsDialogFragment = DisplayOptionsDialogFragment()
    private val tagsTodoDisplayOptionsDialogFragment = DisplayOptionsDialogFragment()
    private val tagsRecurringDisplayOptionsDialogFragment = DisplayOptionsDialogFragment()

    private lateinit var sectionsPagerAdapter: ActivitiesPagerAdapter

    /**
     * Both stay null until onCreateOptionsMenu runs. Every use goes through safe calls, so icon
     * updates before then do nothing.
     */
    private var menuItemDisplayOption: MenuItem? = null
    private var menuItemDisplayOptionFiltered: MenuItem? = null

    /**
     * Day of year at construction, or null if removeTime returns null. Compared on each time-line
     * tick to detect a new day.
     */
    private var selectedDay: Int? = removeTime(Date())?.getDayOfYear()

    // Recreates the screen once the day has changed
    private val timeLineUpdateListener = object : UpdateTimeLineListener {
        override fun onUpdateTimeLine() {
            // Example: selectedDay 120 and a tick reporting 121 recreate the activity. A tick
            // still on 120 does nothing. The activity != null check skips the recreate once the
            // fragment is detached.
            val today = removeTime(Date())?.getDayOfYear()

            if (today != selectedDay && activity != null) {
                requireActivity().recreate()
                selectedDay = today
            }
        }
    }
    /**
     * Used as the onboarding step name and as the previous_screen value in upgrade analytics.
     */
    override val screenEventName get() = "Activities"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        // The step is recorded on every creation. The onboarding view event is sent only during
        // onboarding and only when a temporary username is stored.
        onBoardingViewModel.addStep(screenEventName)
        if (onBoardingViewModel.isOnBoardingProcess()) {
            if (!PrefManager.tempUsername.isNullOrEmpty()) {
                AnalyticsUtils.sendEvent(AnalyticsUtils.AnalyticsEvents.ActivitiesRecurringOnboardingView)
            }
        }

        // Routes navigation requests from the list view model. Only the details and reschedule
        // actions are handled, and only when arg is a Task. Any other action id or argument type
        // is ignored without effect.
        activitiesViewModel.setOnNavigationListener { actionId, arg ->
            when (actionId) {
                R.id.action_activitiesFragment_to_activityDetailsFragment -> {
                    (arg as? Task)?.let {
                        // The task must be set before navigating, because the details screen reads
                        // it from the shared view model.
                        activityDetailsViewModel.setTask(it)
                        navigateToFragment(R.id.navigation_activities, actionId)
                    }
                }
                R.id.action_activitiesFragment_to_rescheduleFragment -> {
                    (arg as? Task)?.let {
                        rescheduleViewModel.setTask(it)
                        navigateToFragment(R.id.navigation_activities, actionId)
                    }
                }
            }
        }

        // The flag is consumed by onStop, which shows the upgrade page once when this fragment
        // stops.
        if (onBoardingViewModel.isOnBoardingProcess()) {
            onBoardingViewModel.showUpgradeOptions = true
        }

    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        // The title is set before inflating. The binding stays in _binding until onDestroyView
        // clears it.
        setTitle(R.string.activities)

        _binding = FragmentActivitiesBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        AnalyticsUtils.sendEvent(AnalyticsUtils.AnalyticsEvents.ActivitiesRecurringView)

        // Paired with removeTimeChangeListener in onDestroyView, so the day-change check runs only
        // while the view exists.
        TimeLineController.addTimeLineListener(timeLineUpdateListener)

        // Registers this page for coach marks. onDestroyView removes it again.
        CoachMarkController.addPage(
                requireActivity(),
                Page.PageNames.ActivitiesFragment
        )

        // The root takes focus so it receives key events. Back is consumed and pops the stack to
        // the today destination, keeping that destination.
        view?.isFocusableInTouchMode = true
        view?.requestFocus()
        view?.setOnKeyListener { _, keyCode, _ ->
            when (keyCode) {
                KeyEvent.KEYCODE_BACK -> {
                    navController?.popBackStack(R.id.navigation_today, false)
                    true
                }
                else -> false
            }
        }

        sectionsPagerAdapter = ActivitiesPagerAdapter(childFragmentManager)
        val viewPager: WViewPager = binding.viewPager
        viewPager.adapter = sectionsPagerAdapter
        // Besides setupWithViewPager, both directions are linked with explicit listeners: page
        // swipes move the tab indicator, and tab taps move the pager.
        binding.tabLayout.setupWithViewPager(binding.viewPager, true)

        binding.viewPager.addOnPageChangeListener(
                TabLayout.TabLayoutOnPageChangeListener(
                        binding.tabLayout
                )
        )
        binding.tabLayout.addOnTabSelectedListener(
                TabLayout.ViewPagerOnTabSelectedListener(binding.viewPager)
        )

        // Restores the tab stored by onPageSelected. Tab 0 is already selected by default, so only
        // a positive index needs selecting; getTabAt returns null for an index out of range, and
        // then nothing is selected.
        if (PrefManager.selectedActivityTab > 0) {
            val tab = binding.tabLayout.getTabAt(PrefManager.selectedActivityTab)
            tab?.select()
        }

        // Runs once for the initial or restored tab. The page listener below covers later
        // switches.
        if (binding.tabLayout.selectedTabPosition == 0)
            toDoSection()
        else
            recurringSection()

        binding.viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
            ) {
            }

            // Persists the new tab index and rebinds the empty-list hint to that tab's data set.
            override fun onPageSelected(position: Int) {
                PrefManager.selectedActivityTab = position
                if (position == 0)
                    toDoSection()
                else
                    recurringSection()
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })

        // The empty-list hint doubles as an add button and goes through the same limit check as
        // the plus button.
        binding.tapToAddTodoRecurringTv.setOnClickListener {
            addActivity()
        }

        binding.searchView.init()

        // Submit and every text change both post the keyword, so the lists filter while typing.
        // postValue delivers it on the main thread later. Returning false leaves SearchView's
        // default handling in place.
        binding.searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(s: String?): Boolean {
                activitiesViewModel.searchKeyWordLiveData.postValue(s)
                return false
            }

            override fun onQueryTextChange(s: String?): Boolean {
                activitiesViewModel.searchKeyWordLiveData.postValue(s)
                return false
            }
        })

        // Dialog item ids are compared as Long, so the resource ids are converted with toLong().
        // Four items close this dialog and open a follow-up screen or dialog; every other item
        // goes to the to-do menu manager.
        todoDisplayOptionsDialogFragment.setOnClickListener {
            when (it.id) {
                R.id.display_options_activities_button_card_view_options.toLong() -> {
                    todoDisplayOptionsDialogFragment.dismiss()
                    cardOptionsDisplayOptionsTodoDialogFragment.show(requireActivity().supportFragmentManager, null)
                }
                R.id.display_options_activities_button_filter__by_tag.toLong() -> {
                    todoDisplayOptionsDialogFragment.dismiss()
                    tagsTodoDisplayOptionsDialogFragment.show(requireActivity().supportFragmentManager, null)
                }
                R.id.display_options_activities_button_send_print.toLong()-> {
                    todoDisplayOptionsDialogFragment.dismiss()
                    // If the adapter has no to-do page yet, the listener returns after dismissing
                    // and no print dialog opens.
                    openPrintDialog(sectionsPagerAdapter.toDoPage ?: return@setOnClickListener)
                }
                R.id.display_options_activities_button_mini_guide.toLong()-> {
                    todoDisplayOptionsDialogFragment.dismiss()
                    openMiniGuides()
                }
                else -> activitiesViewModel.menuManagerToDo.itemClick(it)
            }
        }

        // Pushes each new to-do option list into the dialog. The observer is tied to the view
        // lifecycle, so it stops when the view is destroyed.
        activitiesViewModel.todoDisplayOptionsLiveData.observe(viewLifecycleOwner, {
            todoDisplayOptionsDialogFragment.menuItemsLiveData.value = it
        })

        // Mirrors the to-do handler, but opens the recurring card-option and tag dialogs and
        // prints the recurring page.
        recurringDisplayOptionsDialogFragment.setOnClickListener {
            when (it.id) {
                R.id.display_options_activities_button_card_view_options.toLong() -> {
                    recurringDisplayOptionsDialogFragment.dismiss()
                    cardOptionsDisplayOptionsRecurringDialogFragment.show(requireActivity().supportFragmentManager, null)
                }
                R.id.display_options_activities_button_filter__by_tag.toLong() -> {
                    recurringDisplayOptionsDialogFragment.dismiss()
                    tagsRecurringDisplayOptionsDialogFragment.show(requireActivity().supportFragmentManager, null)
                }
                R.id.display_options_activities_button_send_print.toLong() -> {
                    recurringDisplayOptionsDialogFragment.dismiss()
                    // If there is no recurring page, the handler stops after the dismiss.
                    openPrintDialog(sectionsPagerAdapter.recurringPage ?: return@setOnClickListener)
                }
                R.id.display_options_activities_button_mini_guide.toLong()-> {
                    recurringDisplayOptionsDialogFragment.dismiss()
                    openMiniGuides()
                }
                else -> activitiesViewModel.menuManagerRecurring.itemClick(it)
            }
        }

        activitiesViewModel.recurringDisplayOptionsLiveData.observe(viewLifecycleOwner, {
            recurringDisplayOptionsDialogFragment.menuItemsLiveData.value = it
        })

        // ToDo
        cardOptionsDisplayOptionsTodoDialogFragment.headerTitle = getString(R.string.card_view_options)
        // Every tap in this dialog goes straight to the card-options manager; it has no locally
        // handled ids.
        cardOptionsDisplayOptionsTodoDialogFragment.setOnClickListener {
            activitiesViewModel.menuCardOptionsTodoManager.itemClick(it)
        }
        activitiesViewModel.cardOptionsTodoLiveData.observe(viewLifecycleOwner, {
            cardOptionsDisplayOptionsTodoDialogFragment.menuItemsLiveData.value = it
        })

        // Recurring
        cardOptionsDisplayOptionsRecurringDialogFragment.headerTitle = getString(R.string.card_view_options)
        cardOptionsDisplayOptionsRecurringDialogFragment.setOnClickListener {
            activitiesViewModel.menuCardOptionsRecurringManager.itemClick(it)
        }
        activitiesViewModel.cardOptionsRecurringLiveData.observe(viewLifecycleOwner, {
            cardOptionsDisplayOptionsRecurringDialogFragment.menuItemsLiveData.value = it
        })

        // Filter by Tags ToDos
        tagsTodoDisplayOptionsDialogFragment.showBottomView()
        // Item taps toggle single tag filters through the manager. The bottom view, enabled just
        // above, clears all to-do tag filters at once.
        tagsTodoDisplayOptionsDialogFragment.setOnClickListener {
            activitiesViewModel.menuToDoTagsManager.itemClick(it)
        }
        tagsTodoDisplayOptionsDialogFragment.setBottomViewOnClickListener { activitiesViewModel.clearTodoTagAllFilters() }
        // The same list feeds updateDisplayOptionIcon, which reads its current value to decide
        // whether to show the filtered icon.
        activitiesViewModel.filterByTagToDoLiveData.observe(viewLifecycleOwner, {
            tagsTodoDisplayOptionsDialogFragment.menuItemsLiveData.value = it
        })

        // Filter by Tags Recurring
        tagsRecurringDisplayOptionsDialogFragment.showBottomView()
        tagsRecurringDisplayOptionsDialogFragment.setOnClickListener {
            activitiesViewModel.menuRecurringTagsManager.itemClick(it)
        }
        // Clears every recurring tag filter. Single-tag toggles go through the manager above.
        tagsRecurringDisplayOptionsDialogFragment.setBottomViewOnClickListener { activitiesViewModel.clearRecurringTagAllFilters()  }
        activitiesViewModel.filterByTagRecurringLiveData.observe(viewLifecycleOwner, {
            tagsRecurringDisplayOptionsDialogFragment.menuItemsLiveData.value = it
        })

        // The tab strip is hidden only when the flavor string is SuccessWizard. The pager and
        // selectedTabPosition still drive every branch.
        binding.tabLayout.visibility = if (ApplicationUtil.flavor != "SuccessWizard") View.VISIBLE else View.GONE


        val plusButton: ImageButton = binding.plusButton
        // movePlusButton gets the button, its container and two callbacks. The first registers a
        // coach mark for the plus button, using _binding so it gets null rather than throwing if
        // the view is gone. The second calls addActivity.
        movePlusButton(plusButton, binding.plusButtonContainer, {
            CoachMarkController.coachMarkViewList(
                CoachMarkModel(
                    _binding?.plusButton,
                    getString(R.string.add_activity),
                    getViewPosition("ACF_ADD_ACTIVITY"),
                    Page.PageNames.ActivitiesFragment
                )
            )
        }, {
            addActivity()
        })
    }

    /**
     * Chooses between the plain and filtered display-options icons by checking the selected tab's
     * tag list. isFilteredByTags gets true for the recurring tab and false for to-do. If the list
     * has no value yet, both icons keep their current visibility.
     */
    private fun updateDisplayOptionIcon() {
        if(binding.tabLayout.selectedTabPosition == 1) {
            activitiesViewModel.filterByTagRecurringLiveData.value?.let {
                if(activitiesViewModel.isFilteredByTags(true, it)){
                    menuItemDisplayOption?.actionView?.visibility = View.GONE
                    menuItemDisplayOptionFiltered?.actionView?.visibility = View.VISIBLE
                }else {
                    menuItemDisplayOption?.actionView?.visibility = View.VISIBLE
                    menuItemDisplayOptionFiltered?.actionView?.visibility = View.GONE
                }
            }
        } else {
            activitiesViewModel.filterByTagToDoLiveData.value?.let {
                if(activitiesViewModel.isFilteredByTags(false, it)){
                    menuItemDisplayOption?.actionView?.visibility = View.GONE
                    menuItemDisplayOptionFiltered?.actionView?.visibility = View.VISIBLE
                }else {
                    menuItemDisplayOption?.actionView?.visibility = View.VISIBLE
                    menuItemDisplayOptionFiltered?.actionView?.visibility = View.GONE
                }
            }
        }
    }

    /**
     * initRecurringDataSet runs before observing. Both data sets' observers for the view owner are
     * removed first, so only one observer drives the hint even after repeated tab switches.
     */
    private fun recurringSection() {
        activitiesViewModel.initRecurringDataSet()
        binding.tapToAddTodoRecurringTv.text = getString(R.string.tap_add_recurring_activity)

        activitiesViewModel.todoDataSetLiveData.removeObservers(viewLifecycleOwner)
        activitiesViewModel.recurringDataSetLiveData.removeObservers(viewLifecycleOwner)
        // An empty list shows the add hint and a non-empty one hides it. Each emission also
        // refreshes the filter icon.
        activitiesViewModel.recurringDataSetLiveData.observe(viewLifecycleOwner, { itemList ->
            binding.tapToAddTodoRecurringTv.visibility = if (itemList.isNotEmpty()) View.GONE else View.VISIBLE
            updateDisplayOptionIcon()
        })
    }

    /**
     * Mirror of recurringSection for the to-do list: init first, then detach both data sets before
     * observing only the to-do one.
     */
    private fun toDoSection() {
        activitiesViewModel.initToDoDataSet()
        binding.tapToAddTodoRecurringTv.text = getString(R.string.tap_to_add_activity)

        activitiesViewModel.recurringDataSetLiveData.removeObservers(viewLifecycleOwner)
        activitiesViewModel.todoDataSetLiveData.removeObservers(viewLifecycleOwner)
        activitiesViewModel.todoDataSetLiveData.observe(viewLifecycleOwner, { itemList ->
            binding.tapToAddTodoRecurringTv.visibility = if (itemList.isNotEmpty()) View.GONE else View.VISIBLE
            updateDisplayOptionIcon()
        })
    }

    /**
     * Stores both display-option items so updateDisplayOptionIcon can swap their action views
     * later.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.activities, menu)

        menuItemDisplayOption = menu.findItem(R.id.display_options)
        menuItemDisplayOptionFiltered = menu.findItem(R.id.display_options_filtered)
    }

    /**
     * Returns true for every item, including ids not handled below, so no selection falls through
     * to other handlers.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.stats -> {
                // In the ProductivityWizard flavor, one stats screen is opened with selectPos
                // matching the tab (0 or 1). Other flavors navigate to a separate to-do or
                // recurring stats destination.
                if (ApplicationUtil.flavor == "ProductivityWizard") {
                    val args = if (binding.tabLayout.selectedTabPosition == 0)
                        bundleOf("selectPos" to 0)
                    else
                        bundleOf("selectPos" to 1)
                    navigateToFragment(
                            R.id.navigation_activities,
                            R.id.action_activitiesFragment_to_activityStatsFragment, args
                    )
                } else {
                    navigateToFragment(
                            R.id.navigation_activities,
                            if (binding.tabLayout.selectedTabPosition == 0)
                                R.id.action_activitiesFragment_to_activityToDoStatsFragment
                            else
                                R.id.action_activitiesFragment_to_activityRecurringStatsFragment
                    )
                }
            }
            R.id.dashboard -> {
                // Elvis binds tighter than !=, so the plan is the current account's plan, or the
                // authorized plan when that is null. Any plan other than Premium gets the upgrade
                // dialog instead of the dashboard.
                if (Account.currentAccount()?.plan
                                ?: DAL.getInstance().accountManager.authorizedPlan != Account.Plan.Premium
                ) {
                    openDialog(
                        ApplicationUtil.string.appNamePremium(),
                        getString(
                            R.string.share_dashboard_access,
                            ApplicationUtil.string.appNamePremium()
                        )
                    )
                } else {
                    navigateToFragment(R.id.navigation_activities, R.id.action_activitiesFragment_to_dashboardTipsFragment)
                }
            }
            // Both icon variants open the same dialog for the selected tab. The variant only
            // signals whether tag filters are active.
            R.id.display_options, R.id.display_options_filtered -> {
                if (binding.tabLayout.selectedTabPosition == 0)
                    todoDisplayOptionsDialogFragment.show(requireActivity().supportFragmentManager, null)
                else
                    recurringDisplayOptionsDialogFragment.show(requireActivity().supportFragmentManager, null)
            }
            R.id.plus -> {
                addActivity()
            }
        }

        return true
    }

    /**
     * Stops at checkLimitations. A new to-do gets a fresh Task in the shared view model. The
     * recurring path sets only the state and opens the examples screen with type 0 and goalTypeId
     * 0L, leaving the task unset.
     */
    private fun addActivity() {
        if (!checkLimitations()) return

        if (binding.tabLayout.selectedTabPosition == 0) {
            val task = Task()

            activityDetailsViewModel.setTask(task)
            activityDetailsViewModel.state = ActivityDetailState.ADD_ACTIVITY

            navigateToFragment(R.id.navigation_activities, R.id.action_activitiesFragment_to_activityDetailsFragment)
        }
        else {
            activityDetailsViewModel.state = ActivityDetailState.ADD_ROUTINE

            navigateToFragment(R.id.navigation_activities,
                    R.id.action_activitiesFragment_to_examplesFragment, bundleOf("type" to 0, "goalTypeId" to 0L))
        }
    }

    private fun openMiniGuides() = navigateToFragment(
            R.id.navigation_activities,
            R.id.action_activitiesFragment_to_miniGuideFragment,
            bundleOf("GUIDE_TYPE" to MiniGuideType.Activities)
    )

    private fun checkLimitations(): Boolean {
        // The current account's plan wins. The authorized plan from the account manager is used
        // only when there is no current plan.
        val plan = (Account.currentAccount()?.plan) ?: DAL.getInstance().accountManager.authorizedPlan
        val freeActivities = if (binding.tabLayout.selectedTabPosition == 0)
            (numberOfFreeItems(LimitedItemsType.ACTIVITY))
        else
            (numberOfFreeItems(LimitedItemsType.ROUTINES))

        val appName = ApplicationUtil.string.advancedOrPremium()

        if (binding.tabLayout.selectedTabPosition == 0) {
            if (plan == Account.Plan.Free && activitiesViewModel.todoCount() >= freeActivities) {
                openDialog(appName, "To set more than $freeActivities Activities please upgrade to $appName account")
                return false
            }
        } else {
            if (plan == Account.Plan.Free && activitiesViewModel.recurringCount() >= freeActivities) {
                openDialog(appName, "To set more than $freeActivities Activities please upgrade to $appName account")
                return false
            }
        }

        return true
    }

    override fun onStop() {
        // The flag is cleared before the page opens, so later stops do not show it again. The host
        // activity must be MainActivity, or the cast throws.
        if (onBoardingViewModel.showUpgradeOptions) {
            onBoardingViewModel.showUpgradeOptions = false
            (activity as MainActivity).showUpgradeOptionsPage()
        }

        super.onStop()
    }

    override fun onDestroyView() {
        // Undoes the registrations from onViewCreated, then nulls the binding so nothing holds the
        // destroyed view.
        CoachMarkController.removePage(Page.PageNames.ActivitiesFragment)

        TimeLineController.removeTimeChangeListener(timeLineUpdateListener)

        _binding = null
        super.onDestroyView()
    }

    /**
     * Logs a subscription impression, then shows the upgrade prompt. The same bundle is sent as
     * analytics properties and passed to the account screen when OK is pressed.
     */
    private fun openDialog(appName: String, message: String) {
        val args = bundleOf(
                "triggered_by" to message,
                "previous_screen" to screenEventName
        )

        val props = JSONObject()
        props.put("layout", "Upgrade Account Popup")
        // The values are read back from the bundle just built, so the analytics properties match
        // the navigation arguments.
        props.put("triggered_by", args.getString("triggered_by"))
        props.put("previous_screen", args.getString("previous_screen"))
        Singular.eventJSON(
                "subscription_impression", props
        )

        // The dialog has only a positive button. It hands openUpgradeAccountPage both
        // account-status action ids plus the args, and dismissing the dialog any other way leaves
        // the screen as it is.
        val dialog = AlertDialog.Builder(ContextThemeWrapper(requireContext(), R.style.AlertDialogCustom))
                .setTitle(appName)
                .setMessage(message)
                .setPositiveButton(getString(R.string.ok)) { _, _ ->
                    openUpgradeAccountPage(
                            R.id.navigation_activities,
                            R.id.action_activitiesFragment_to_accountStatusFragment,
                            R.id.action_activitiesFragment_to_accountStatusNewFragment,
                            args
                    )
                }
                .create()
        dialog.show()
    }


}
