/*
 * Drives the day screen: it observes TodayViewModel LiveData (title, grouped tasks, performance,
 * points, filters) and copies each value into the view binding, while taps, swipes and menus on
 * the TaskAdapter rows become view-model saves or navigations. Before most navigations the shared
 * activity-scoped view models (activity details, reschedule, timekeeper) are filled first, because
 * the target destination reads them from there. Around the list it runs the promotional and
 * guidance dialogs, each gated by date lists kept in PrefManager, plus calendar import, sync
 * callbacks and home-screen shortcut actions. The binding is only valid between onCreateView and
 * onDestroyView, so asynchronous callbacks go through the nullable _binding.
 */
package com.dorsafen.goalswizard.ui.main.today

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.ItemTouchHelper
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.singular.sdk.Singular
import com.dorsafen.goalswizard.ApplicationUtil
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.DialogEditBinding
import com.dorsafen.goalswizard.databinding.FragmentTodayBinding
import com.dorsafen.goalswizard.datamodels.OfferType
import com.dorsafen.goalswizard.dialogs.ContextMenuDialogFragment
import com.dorsafen.goalswizard.dialogs.DisplayOptionsDialogFragment
import com.dorsafen.goalswizard.dialogs.GetGiftDialogFragment
import com.dorsafen.goalswizard.dialogs.PersonalGuidanceDialogFragment
import com.dorsafen.goalswizard.dialogs.standarddialog.StandardDialogListener
import com.dorsafen.goalswizard.dialogs.standarddialog.StandardDialogsUtils
import com.dorsafen.goalswizard.extensions.getDayOfYear
import com.dorsafen.goalswizard.extensions.getDaysBetween
import com.dorsafen.goalswizard.manager.PrefManager
import com.dorsafen.goalswizard.services.OnItemClickListener
import com.dorsafen.goalswizard.services.OnSubroutineItemClickListener
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.ui.TimeLineController
import com.dorsafen.goalswizard.ui.UpdateTimeLineListener
import com.dorsafen.goalswizard.ui.dimBehind
import com.dorsafen.goalswizard.ui.main.GroupAdapter
import com.dorsafen.goalswizard.ui.main.MainViewModel
import com.dorsafen.goalswizard.ui.main.activities.ActivityDetailsViewModel
import com.dorsafen.goalswizard.ui.main.activities.reschedule.RescheduleViewModel
import com.dorsafen.goalswizard.ui.main.coachmarks.CoachMarkController
import com.dorsafen.goalswizard.ui.main.coachmarks.CoachMarkModel
import com.dorsafen.goalswizard.ui.main.coachmarks.Page
import com.dorsafen.goalswizard.ui.main.coachmarks.getViewPosition
import com.dorsafen.goalswizard.ui.main.coachmarks.utility.dpToPx
import com.dorsafen.goalswizard.ui.main.controls.ItemMoveCallback
import com.dorsafen.goalswizard.ui.main.controls.RecyclerViewSwipeMenu
import com.dorsafen.goalswizard.ui.main.guide.MiniGuideType
import com.dorsafen.goalswizard.ui.main.more.googlecalendar.CalendarViewModel
import com.dorsafen.goalswizard.ui.main.sendprint.SendPrintManager
import com.dorsafen.goalswizard.ui.main.sendprint.SocialShareInterface
import com.dorsafen.goalswizard.ui.main.shareobject.sharedialogs.ShareItemDialog
import com.dorsafen.goalswizard.ui.main.subroutines.SubRoutinesViewModel
import com.dorsafen.goalswizard.ui.main.today.timekeeper.TimekeeperViewModel
import com.dorsafen.goalswizard.ui.main.utils.LimitedItemsType
import com.dorsafen.goalswizard.ui.main.utils.numberOfFreeItems
import com.dorsafen.goalswizard.ui.showDialog
import com.dorsafen.goalswizard.ui.tooltips.SubItemTooltipDialogFragment
import com.dorsafen.goalswizard.utils.AnalyticsUtils
import com.dorsafen.goalswizard.viewmodels.AccountStatusViewModel
import com.dorsafen.goalswizard.viewmodels.CongratulationViewModel
import com.dorsafen.goalswizard.viewmodels.SubTaskViewModel
import com.dorsafen.goalswizard.widgets.WDayPicker
import com.dorsafen.goalswizard.wizard.DAL
import com.dorsafen.goalswizard.wizard.IShareObject
import com.dorsafen.goalswizard.wizard.SyncController
import com.dorsafen.goalswizard.wizard.Wizard
import com.dorsafen.goalswizard.wizard.database.models.Account
import com.dorsafen.goalswizard.wizard.database.models.CalendarsInfo
import com.dorsafen.goalswizard.wizard.database.models.LimitedOffer
import com.dorsafen.goalswizard.wizard.database.models.PriorityType
import com.dorsafen.goalswizard.wizard.database.models.SubTasks
import com.dorsafen.goalswizard.wizard.database.models.Task
import com.dorsafen.goalswizard.wizard.database.models.TaskOccurrence
import com.dorsafen.goalswizard.wizard.extensions.currentAccount
import com.dorsafen.goalswizard.wizard.isToday
import com.dorsafen.goalswizard.wizard.removeTime
import com.dorsafen.goalswizard.wizard.toStringFormat
import com.dorsafen.goalswizard.wizardenums.ActivityDetailState
import com.dorsafen.goalswizard.wizardenums.CalendarsSyncState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.lang.reflect.Type
import java.util.ArrayList
import java.util.Date

/**
 * Implements the adapter's item and subroutine callback interfaces and the share interface, so
 * row-level subtask events and the send/print flow call back into this fragment.
 */
class TodayFragment : BaseFragment(true),
    OnItemClickListener,
    OnSubroutineItemClickListener,
    SocialShareInterface {

    /**
     * Used as the onboarding step key in onCreate and as the "previous_screen" value in every
     * upgrade bundle built here.
     */
    override val screenEventName: String
        get() = "Today"

    private var _binding: FragmentTodayBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView; code that can run after the view
     * is gone (coroutines, sync callbacks) uses _binding with safe calls instead.
     */
    private val binding get() = _binding!!

    /**
     * Every activityViewModels() delegate shares its instance with the other destinations of the
     * same activity; the values set here before navigating are what those screens read.
     */
    private val mainViewModel: MainViewModel by activityViewModels()

    private val todayViewModel: TodayViewModel by activityViewModels()

    private val subTaskViewModel: SubTaskViewModel by activityViewModels()
    private val subRoutineViewModel: SubRoutinesViewModel by activityViewModels()
    private val calendarViewModel: CalendarViewModel by activityViewModels()
    private val activityDetailsViewModel: ActivityDetailsViewModel by activityViewModels()
    private val rescheduleViewModel: RescheduleViewModel by activityViewModels()

    private val accountStatusViewModel: AccountStatusViewModel by activityViewModels()

    /**
     * Scoped to this fragment alone, unlike the others, so its flying-image state does not outlive
     * this screen.
     */
    private val congratulationViewModel: CongratulationViewModel by viewModels()

    private val timekeeperViewModel: TimekeeperViewModel by activityViewModels()

    /**
     * The card-options and tag-filter dialogs are created once per fragment instance and reused;
     * their headers, listeners and items are set up in onViewCreated.
     */
    private val cardOptionsDisplayOptionsDialogFragment = DisplayOptionsDialogFragment()
    private val tagsDisplayOptionsDialogFragment = DisplayOptionsDialogFragment()
    /**
     * The tag passed to restoredDialog is the same one used when showing this dialog in
     * onOptionsItemSelected.
     */
    private val displayOptionsDialogFragment by restoredDialog("DisplayOptionsDialogFragment") {
        DisplayOptionsDialogFragment.newInstance()
    }
    private val contextMenuDialogFragment = ContextMenuDialogFragment.newInstance()
    private val giftFriendDialogFragment = GetGiftDialogFragment.newInstance()
    private val personalGuidanceDialogFragment = PersonalGuidanceDialogFragment.newInstance()
    private val subItemTooltipDialogFragment = SubItemTooltipDialogFragment.newInstance()
    /**
     * Filled from the JSON in PrefManager.googleCalendarSyncById; each entry is handed to the
     * calendar view model to load its events.
     */
    private val calendarsInfoList: MutableList<CalendarsInfo> = ArrayList<CalendarsInfo>()
    private var calendarsData = ""

    val gson: Gson = Gson()

    /**
     * The TypeToken keeps the generic element type that Gson needs to build CalendarsInfo objects
     * instead of generic maps.
     */
    private val mutableListCalendarInfo: Type = object : TypeToken<MutableList<CalendarsInfo>>() {}.type
    /**
     * Day of year at construction time; timeLineUpdateListener compares it to the current day to
     * notice that the date has rolled over.
     */
    private var selectedDay = removeTime(Date())?.getDayOfYear()

    /**
     * Runs once per fragment instance, before any view exists, so only view-independent setup
     * happens here.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The toolbar menu is built later in onCreateOptionsMenu from menuId, which is chosen a
        // few lines below.
        setHasOptionsMenu(true)

        onBoardingViewModel.addStep(screenEventName)

        // The onboarding view event is sent only while onboarding is running and a temporary
        // username is stored.
        if (onBoardingViewModel.isOnBoardingProcess() && !PrefManager.tempUsername.isNullOrEmpty()) {
            AnalyticsUtils.sendEvent(AnalyticsUtils.AnalyticsEvents.TodayOnboardingView)
        }

        // Uses the activity's fragment manager so the banners shown by this view model live at
        // activity level, not inside this fragment.
        congratulationViewModel.setFragmentManager(requireActivity().supportFragmentManager)
        menuId = if (ApplicationUtil.isSuccessWizard()) R.menu.today_sw else R.menu.today
        // The flag is consumed in onStop, which opens the upgrade options page once after the
        // fragment stops.
        if (onBoardingViewModel.isOnBoardingProcess()) {
            onBoardingViewModel.showUpgradeOptions = true
        }

        // Registered here in onCreate and removed in onDestroy.
        TimeLineController.addTimeLineListener(timeLineUpdateListener)
    }

    /**
     * The sync callback can arrive after this fragment has been detached, so isAdded is checked
     * before loading subscriptions; state is accepted but not used.
     */
    private fun onSyncStateChanged(
        state: SyncController.State,
        success: Boolean,
        fragment: TodayFragment
    ) {
        // Moves the work onto the main thread, since the callback may fire on another thread.
        GlobalScope.launch(Dispatchers.Main) {
            // Subscriptions can only be loaded once the synced data is available
            if (success && fragment.isAdded && !fragment.accountStatusViewModel.isSubscriptionsLoaded) {
                fragment.accountStatusViewModel.getPurchasableSubscriptions()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // The title is set before the view exists; titleLiveData replaces it once observed.
        setTitle(R.string.today)
        _binding = FragmentTodayBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * Wires every observer and listener for this view instance; all observers use
     * viewLifecycleOwner so they stop when the view is destroyed and are registered again on the
     * next onViewCreated.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        AnalyticsUtils.sendEvent(AnalyticsUtils.AnalyticsEvents.TodayView)

        // Registers this page with the coach-mark controller; onDestroyView removes it again.
        CoachMarkController.addPage(
            requireActivity(),
            Page.PageNames.TodayFragment
        )
        accountStatusViewModel.initialize(requireContext())

        // If sync already finished, subscriptions are requested right away; otherwise a listener
        // does it after a successful sync. Assigning onSyncStateListener replaces whatever
        // listener the controller held before.
        if (Wizard.instance.syncController.isAllDataLoaded) {
            if (!accountStatusViewModel.isSubscriptionsLoaded) {
                accountStatusViewModel.getPurchasableSubscriptions()
            }
        } else {
            Wizard.instance.syncController.onSyncStateListener = { state, success ->
                onSyncStateChanged(state, success, this)
            }
        }

        // A null or empty preference becomes "", which skips calendar loading below.
        if (PrefManager.googleCalendarSyncById.isNullOrEmpty()) {
            calendarsData = ""
        } else {
            calendarsData = PrefManager.googleCalendarSyncById!!
        }
        if (calendarsData != "") {
            calendarsInfoList.clear()
            // The list is cleared before adding so that re-creating the view does not duplicate
            // entries.
            calendarsInfoList.addAll(gson.fromJson(calendarsData, mutableListCalendarInfo))
            // With calendar permission each stored calendar's events are loaded now; without it
            // the system permission prompt is shown and no events are loaded in this pass.
            if (permissionAlreadyGranted()) {
                for (calendarsInfo in calendarsInfoList) {
                    calendarViewModel.eventInitFromFragment(requireContext(), calendarsInfo)
                }
            } else {
                requestPermission()
            }
        }
        todayViewModel.titleLiveData.observe(viewLifecycleOwner) { title -> setTitle(title) }
        todayViewModel.subtitleLiveData.observe(viewLifecycleOwner) { subtitle ->
            setSubtitle(subtitle)
        }
        // Today shows both routine buttons; Yesterday shows the routine row but hides the morning
        // button; any other tab hides the whole routine row.
        todayViewModel.isRoutineContainerLiveData.observe(viewLifecycleOwner) { state ->
            binding.routineContainer.visibility =
                if (state == TodayTabState.Today || state == TodayTabState.Yesterday) View.VISIBLE else View.GONE
            binding.morningRoutineContainer.visibility =
                if (state == TodayTabState.Yesterday) View.GONE else View.VISIBLE
        }
        // A value of exactly 1.0f picks the "all" background; anything less keeps the normal one.
        todayViewModel.dailyPerformanceLiveData.observe(viewLifecycleOwner) { dailyPerformance ->
            binding.dailyPerformanceViewPercentContainer.background = if (dailyPerformance == 1.0f) {
                ContextCompat.getDrawable(
                    requireContext(),
                    R.drawable.daily_performance_percent_all_view_background_shape
                )
            } else {
                ContextCompat.getDrawable(
                    requireContext(),
                    R.drawable.daily_performance_percent_view_background_shape
                )
            }

            // The performance fraction is used directly as the bar's constraint width percent,
            // e.g. 0.375 gives a bar 37.5% wide and a label of "37", since toInt truncates.
            var viewParams = binding.dailyPerformanceViewPercentContainer.layoutParams as ConstraintLayout.LayoutParams
            viewParams.matchConstraintPercentWidth = dailyPerformance
            // Layout params changed in place only take effect after a new layout pass, hence
            // requestLayout.
            binding.dailyPerformanceViewPercentContainer.requestLayout()

            dailyPerformance.let { performance ->
                val percent = (performance * 100).toInt()
                binding.labelDailyPerformancePercentNumber.text = percent.toString()
            }
        }
        todayViewModel.pointsInfoLiveData.observe(viewLifecycleOwner) { points ->
            updatePoints(points)
        }
        // Points are reported to the analytics services only when
        // ApplicationUtil.isSuccessWizard() is true and the value is non-negative.
        todayViewModel.sendFirebaseAnalytics.observe(viewLifecycleOwner) { points ->
            if (ApplicationUtil.isSuccessWizard() && points >= 0) {
                val bundle = bundleOf("Points" to points.toLong())
                firebaseAnalytics.logEvent("Accomplishment_Points", bundle)
                Singular.event("Accomplishment_Points", "Points", points.toLong())

                val accomplishmentPointsJSONObj = JSONObject()
                accomplishmentPointsJSONObj.put("points", points.toLong())
                AnalyticsUtils.sendEventWithProps(
                    AnalyticsUtils.AnalyticsEvents.AccomplishmentPoints,
                    accomplishmentPointsJSONObj
                )

                // Resetting to -1 makes the next delivery of this LiveData (including the reset
                // itself) fail the points >= 0 check, so the same points are not reported twice.
                todayViewModel.sendFirebaseAnalytics.value = -1
            }
        }
        dayPickerSetCallback()
        initMorningEveningButtons()

        // Start taps split by type: a Task opens the timekeeper directly, a TaskOccurrence goes
        // through timekeeperTaskOccurrence; any other object is ignored.
        val targetStartActivityClickListener = object : TargetStartActivityClickListener {
            override fun targetClickListener(task: Task, taskOccurrence: TaskOccurrence?) {
                openTrackHabit(task, taskOccurrence)
            }

            override fun startActivityClickListener(objectTask: Any) {
                if (objectTask is Task) {
                    openTimekeeperPage(objectTask)
                } else if (objectTask is TaskOccurrence) {
                    timekeeperTaskOccurrence(objectTask)
                }
            }
        }

        // The share dialog's edit action only handles Task objects and routes them through the
        // plan check in shareTask.
        val listener = object : ShareItemDialog.ShareItemClickListener {
            override fun edit(objectShare: IShareObject) {
                if (objectShare is Task) shareTask(objectShare)
            }
        }

        val todoAdapter = TaskAdapter(
            false,
            true,
            listener,
            targetStartActivityClickListener
        )
        // Drag-to-reorder; the new order comes back through dataPosChangedListener below and is
        // stored by the view model.
        val touchHelperCallback: ItemTouchHelper.Callback =
            ItemMoveCallback(todoAdapter)
        val touchHelper = ItemTouchHelper(touchHelperCallback)
        touchHelper.attachToRecyclerView(binding.rvToday)
        binding.rvToday.adapter = todoAdapter
        todoAdapter.setListener(this)
        todoAdapter.setSubroutineListener(this)
        // The target date is pushed after the data set so the adapter sees both; the empty
        // placeholder tracks the list, and the loading indicator is hidden on the first delivery.
        todayViewModel.dataSetLiveData.observe(viewLifecycleOwner) { dataSet ->
                todoAdapter.setDataSet(dataSet)
                todoAdapter.setTargetDate(todayViewModel.targetDateLiveData.value)
                binding.emptyListContainer.isVisible = dataSet.isEmpty()
                binding.loadActivityPb.visibility = View.GONE
            }
        todoAdapter.dataPosChangedListener { dataSet ->
                todayViewModel.setTodayTaskOrderIndexData(dataSet)
            }
        // Tapping an imported calendar event explains full calendar sync and sends the user to the
        // upgrade page on OK.
        todoAdapter.setOnGoogleEventClickListener {
            val dialog = AlertDialog.Builder(ContextThemeWrapper(requireContext(), R.style.AlertDialogCustom))
                .setTitle(getString(R.string.full_calendar_sync))
                .setMessage(getString(R.string.full_calendar_sync_message))
                .setPositiveButton(getString(R.string.ok)) { _, _ ->
                    val bundle = bundleOf(
                        "triggered_by" to getString(R.string.full_calendar_sync),
                        "previous_screen" to screenEventName
                    )
                    openUpgradeAccountPage(
                        R.id.navigation_today,
                        R.id.action_todayFragment_to_accountStatusFragment,
                        R.id.action_todayFragment_to_accountStatusNewFragment,
                        bundle
                    )
                }
                .create()
            dialog.show()
        }
        binding.tapToAddOnActivityTv.setOnClickListener {
            addActivity()
        }
        // Sets the calendar screen to import mode before navigating, because that screen reads the
        // state from the shared view model.
        binding.importCalendarEventsTv.setOnClickListener {
            calendarViewModel.setState(CalendarsSyncState.Import)
            navigateToFragment(R.id.navigation_today, R.id.action_todayFragment_to_calendars_fragment)
        }
        calendarViewModel.eventsViewModel.observe(viewLifecycleOwner) { googleEvents ->
                todayViewModel.setCalendarTask(googleEvents)
            }
        // Four item ids are handled here, each closing this dialog first and then opening a
        // sub-dialog, print or the mini guide; all other items go to the view model's menu
        // manager.
        displayOptionsDialogFragment.setOnClickListener { item ->
            when (item.id) {
                R.id.display_options_today_button_card_view_options.toLong() -> {
                    displayOptionsDialogFragment.dismiss()
                    val fragmentManager = requireActivity().supportFragmentManager
                    cardOptionsDisplayOptionsDialogFragment.show(fragmentManager, null)
                }
                R.id.display_options_today_button_filter_by_tag.toLong() -> {
                    displayOptionsDialogFragment.dismiss()
                    val fragmentManager = requireActivity().supportFragmentManager
                    tagsDisplayOptionsDialogFragment.show(fragmentManager, null)
                }
                R.id.display_options_today_button_send_print.toLong() -> {
                    displayOptionsDialogFragment.dismiss()
                    openPrintDialog(this)
                }
                R.id.display_options_today_button_mini_guide.toLong() -> {
                    displayOptionsDialogFragment.dismiss()
                    navigateToFragment(
                        R.id.navigation_today,
                        R.id.action_todayFragment_to_miniGuideFragment,
                        bundleOf("GUIDE_TYPE" to MiniGuideType.DailyExecution)
                    )
                }
                else -> {
                    todayViewModel.menuManager.itemClick(item)
                    displayOptionsDialogFragment.dismiss()
                }
            }
        }
        // checkFiltered runs after each options update so isFilteredLiveData can switch the
        // toolbar icon.
        todayViewModel.displayOptionsLiveData.observe(viewLifecycleOwner) { options ->
                displayOptionsDialogFragment.menuItemsLiveData.value = options
                todayViewModel.checkFiltered()
            }
        // The context menu's items are prepared for the tapped object before the dialog is shown,
        // so it always opens with that object's entries.
        todoAdapter.setOnContextMenuClickListener{ objectTask ->
            val color = ContextCompat.getColor(requireContext(), R.color.red)
            todayViewModel.prepareContextMenu(objectTask, contextMenuDialogFragment, color)
            contextMenuDialogFragment.show(requireActivity().supportFragmentManager, "ContextMenuDialogFragment")
        }
        // Read-only tasks, or occurrences whose parent task is read-only, ignore taps on the
        // details section; otherwise the reschedule screen opens with the task or occurrence
        // preset.
        todoAdapter.setDetailsSectionClickListener { objectTask ->
            if (objectTask is Task) {
                if (objectTask.isReadOnly) return@setDetailsSectionClickListener
                rescheduleViewModel.setTask(objectTask)
                openRescheduleFragment()
            } else if (objectTask is TaskOccurrence) {
                if (objectTask.task?.isReadOnly == true) return@setDetailsSectionClickListener
                rescheduleViewModel.setTaskOccurrence(objectTask)
                openRescheduleFragment()
            }
        }
        // A name tap opens the editor in edit mode; for an occurrence the parent task is the one
        // handed to the editor.
        todoAdapter.setTaskNameClickListener { objectTask ->
            if (objectTask is Task) {
                if (objectTask.isReadOnly) return@setTaskNameClickListener
                activityDetailsViewModel.state = ActivityDetailState.EDIT_ACTIVITY
                activityDetailsViewModel.setTask(objectTask)
                openActivityDetailsFragment()
            } else if (objectTask is TaskOccurrence) {
                if (objectTask.task?.isReadOnly == true) return@setTaskNameClickListener
                objectTask.task?.let { task ->
                    activityDetailsViewModel.setTask(task)
                }
                activityDetailsViewModel.state = ActivityDetailState.EDIT_ACTIVITY
                openActivityDetailsFragment()
            }
        }
        // Context menu selections come back with the object the menu was prepared for.
        contextMenuDialogFragment.setOnClickListener { objectTask, menuItem ->
            onContextMenuItemClick(objectTask, menuItem)
        }
        todoAdapter.setOnCheckboxClickListener { objectTask -> completeTaskClick(objectTask) }
        // A second ItemTouchHelper on the same RecyclerView provides the swipe menu, next to the
        // drag helper attached above.
        val swipeMenu = RecyclerViewSwipeMenu(requireContext(), binding.rvToday)
        val swipeTouchHelper = ItemTouchHelper(swipeMenu)
        swipeTouchHelper.attachToRecyclerView(binding.rvToday)
        swipeMenu.setOnClickListener { menuItem, position ->
            onPopupMenuClick(todoAdapter, menuItem, position)
        }
        // Only ACTION_DOWN touches collected by the main view model are forwarded to the swipe
        // menu; other actions are dropped.
        mainViewModel.onTouchLiveData.observe(viewLifecycleOwner) { event ->
            if (event != null && event.action == MotionEvent.ACTION_DOWN) {
                swipeMenu.onActionDown(event)
            }
        }
        // The invite-a-friend dialog is considered only outside onboarding and only when no
        // special offer is available; showSendGiftFriendDialog applies its own date rules.
        accountStatusViewModel.isSpecialOfferAvailable.observe(viewLifecycleOwner) { isOfferAvailable ->
            if (!onBoardingViewModel.isOnBoardingProcess() && !isOfferAvailable) {
                showSendGiftFriendDialog()
            }
        }
        accountStatusViewModel.limitedOfferLiveData.observe(viewLifecycleOwner) { limitedOffer ->
            showLimitedOfferDialog(limitedOffer)
        }
        // The card-options and tag dialogs reuse DisplayOptionsDialogFragment; clicks go to
        // separate menu managers in the view model.
        cardOptionsDisplayOptionsDialogFragment.headerTitle = getString(R.string.card_view_options)
        cardOptionsDisplayOptionsDialogFragment.setOnClickListener { item ->
            todayViewModel.menuCardOptionsManager.itemClick(item)
        }
        todayViewModel.cardOptionsLiveData.observe(viewLifecycleOwner) { options ->
            cardOptionsDisplayOptionsDialogFragment.menuItemsLiveData.value = options
        }
        // Only the tag dialog has the bottom view, which clears every filter at once.
        tagsDisplayOptionsDialogFragment.showBottomView()
        tagsDisplayOptionsDialogFragment.setOnClickListener { item ->
            todayViewModel.menuTagsManager.itemClick(item)
        }
        tagsDisplayOptionsDialogFragment.setBottomViewOnClickListener {
            todayViewModel.clearAllFilters()
        }
        // The toolbar shows either the plain or the filtered display-options icon; the items are
        // null until onCreateOptionsMenu has run, hence the safe calls.
        todayViewModel.isFilteredLiveData.observe(viewLifecycleOwner) { isFiltered ->
            if (isFiltered) {
                menuItemDisplayOption?.actionView?.visibility = View.GONE
                menuItemDisplayOptionFiltered?.actionView?.visibility = View.VISIBLE
            } else {
                menuItemDisplayOption?.actionView?.visibility = View.VISIBLE
                menuItemDisplayOptionFiltered?.actionView?.visibility = View.GONE
            }
        }
        todayViewModel.filterByTagLiveData.observe(viewLifecycleOwner) { options ->
            tagsDisplayOptionsDialogFragment.menuItemsLiveData.value = options
            todayViewModel.checkFiltered()
        }
        accountStatusViewModel.countDownTimerLiveData.observe(viewLifecycleOwner) { time ->
            updateTimerLabel(time)
        }
        subItemTooltipDialogFragment.setOnClickListener { objectTask, menuItem ->
            onSubItemMenuClick(objectTask, menuItem)
        }
        // Chooses between the special-offer banner and the daily tip for the header area.
        updateSpecialOfferText()
        // Registers the morning routine button as a coach-mark target for this page.
        CoachMarkController.coachMarkViewList(
            CoachMarkModel(
                binding.btnMorningRoutineContainer,
                getString(R.string.start_your_day),
                "TF_MORNING_ROUTINE".getViewPosition(),
                Page.PageNames.TodayFragment
            )
        )
        // Puts the zero state in place now; LiveData delivers to these observers only once the
        // view lifecycle is started, so any stored points replace it right after.
        updatePoints(0)

        // ApplicationUtil.isSuccessWizard() picks which of the two day pickers is shown and
        // whether the performance bar appears.
        binding.dailyPerformanceContainer.isVisible = ApplicationUtil.isSuccessWizard()
        binding.dayPickerSw.isVisible = ApplicationUtil.isSuccessWizard()
        binding.dayPickerGwPw.isGone = ApplicationUtil.isSuccessWizard()

        binding.btnTimeLogIcon.setOnClickListener {
            openTimeLogPage()
        }
        binding.dailyPerformanceInfoContainer.setOnClickListener {
            showAccomplishmentsPopup()
        }
        binding.dailyPerformanceProgressContainer.setOnClickListener {
            navigateToFragment(
                R.id.navigation_today,
                R.id.action_todayFragmentFragment_to_activityToDoStatsFragment
            )
        }
        binding.closeTodayTips.setOnClickListener {
            onCloseTodayTipsClick()
        }
        // App shortcuts exist from API 25 on; the intent action is cleared after handling so
        // recreating the fragment does not repeat it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            when (activity?.intent?.action) {
                "shortcut_add_activity" -> {
                    openAddActivity()
                    activity?.intent?.action = null
                }
                "shortcut_add_note" -> {
                    // The action is left set: JournalFragment reads it to open a new note, then
                    // clears it.
                    openJournalFragment()
                }
                "shortcut_open_calendar_page" -> {
                    getMainActivity()?.goToCalendarPage()
                    activity?.intent?.action = null
                }
            }
        }
        // Pull-to-refresh forces a full sync; the spinner is stopped by the sync-completed
        // listener below, not here.
        binding.swipeRefreshLayout.setOnRefreshListener { Wizard.instance.forceSync() }
        binding.swipeRefreshLayout.setColorSchemeResources(R.color.blue)
        // This callback can run after the view is destroyed, so it uses _binding with safe calls;
        // showPersonalGuidanceDialogIfNeeded does its own visibility check.
        Wizard.instance.syncController.onSyncCompletedListener = {
            GlobalScope.launch(Dispatchers.Main) {
                _binding?.swipeRefreshLayout?.isRefreshing = false
                showPersonalGuidanceDialogIfNeeded()
            }
        }
        movePlusButton(binding.plusButton, binding.plusButtonContainer) {
            addActivity()
        }
    }

    /**
     * A null offer does nothing. Otherwise the offer-shown event is logged to both analytics
     * services by offer type, the view model is told the offer fired, and a dialog offers the
     * discount.
     */
    private fun showLimitedOfferDialog(limitedOffer: LimitedOffer?) {
        limitedOffer?.let {
            if (limitedOffer.offerType == OfferType.Intro) {
                Singular.event("In_App_Offer_Intro_Offered")
                firebaseAnalytics.logEvent("In_App_Offer_Intro_Offered", null)
            } else {
                Singular.event("In_App_Offer_Resubscribe_Offered")
                firebaseAnalytics.logEvent("In_App_Offer_Resubscribe_Offered", null)
            }
            accountStatusViewModel.limitedOfferTriggered()
            // The discount comes from the current account; with no discount the text reads just
            // "%", with "30" it reads "30%".
            val discount = Account.currentAccount()?.availableDiscount.orEmpty()
            showDialog(
                requireContext(),
                getString(R.string.how_about_discount, "$discount%"),
                getString(R.string.limited_time_offer),
                getString(R.string.learn_more),
                getString(R.string.no_thanks),
                { showUpgradeFromLimitedOffer() },
                { declineLimitedOffer(limitedOffer) },
            )
        }
    }

    /**
     * Opens the upgrade page with the limited-offer string as the trigger source.
     */
    private fun showUpgradeFromLimitedOffer() {
        val bundle = bundleOf(
            "triggered_by" to getString(R.string.limited_time_offer),
            "previous_screen" to screenEventName
        )
        openUpgradeAccountPage(
            R.id.navigation_today,
            R.id.action_todayFragment_to_accountStatusFragment,
            R.id.action_todayFragment_to_accountStatusNewFragment,
            bundle
        )
    }

    /**
     * Declining only logs the decline event for the offer's type; nothing is stored.
     */
    private fun declineLimitedOffer(offer: LimitedOffer) {
        if (offer.offerType == OfferType.Intro) {
            Singular.event("In_App_Offer_Intro_Declined")
            firebaseAnalytics.logEvent("In_App_Offer_Intro_Declined", null)
        } else {
            Singular.event("In_App_Offer_Resubscribe_Declined")
            firebaseAnalytics.logEvent("In_App_Offer_Resubscribe_Declined", null)
        }
    }

    /**
     * Context menu items differ by object type; for a TaskOccurrence most actions go to its parent
     * task, and if that task is null the action does nothing.
     */
    private fun onContextMenuItemClick(objectTask: Any, menuItem: MenuItem) {
        if (objectTask is Task) {
            when (menuItem.itemId) {
                R.id.start_activity -> openTimekeeperPage(objectTask)
                R.id.add_sub_task -> {
                    // Daily-routine tasks get the sub-routine editor; every other task gets the
                    // subtask editor.
                    if (objectTask.isDailyRoutine) {
                        addSubRoutineClick(objectTask)
                    } else {
                        addSubTaskClick(objectTask)
                    }
                }
                R.id.reschedule_activity -> {
                    rescheduleViewModel.setTask(objectTask)
                    openRescheduleFragment()
                }
                R.id.edit_activity -> {
                    activityDetailsViewModel.state = ActivityDetailState.EDIT_ACTIVITY
                    activityDetailsViewModel.setTask(objectTask)
                    openActivityDetailsFragment()
                }
                R.id.add_view_journal -> openJournalFragment(objectTask)
                R.id.share_activity -> shareTask(objectTask)
                // Deleting from the context menu asks no confirmation, unlike the swipe menu's
                // delete.
                R.id.delete_activity -> todayViewModel.deleteTask(objectTask)
            }
        } else if (objectTask is TaskOccurrence) {
            when (menuItem.itemId) {
                R.id.start_activity -> timekeeperTaskOccurrence(objectTask)
                R.id.add_sub_task_recurring -> {
                    objectTask.task?.let { task -> addSubTaskClick(task) }
                }
                R.id.track_performance -> {
                    objectTask.task?.let { task -> openTrackHabit(task, objectTask) }
                }
                R.id.reschedule_activity -> {
                    rescheduleViewModel.setTaskOccurrence(objectTask)
                    openRescheduleFragment()
                }
                R.id.edit_routine -> {
                    objectTask.task?.let { task ->
                        activityDetailsViewModel.setTask(task)
                    }
                    activityDetailsViewModel.state = ActivityDetailState.EDIT_ACTIVITY
                    openActivityDetailsFragment()
                }
                R.id.add_view_journal -> {
                    objectTask.task?.let { task -> openJournalFragment(task) }
                }
                R.id.share_activity -> {
                    objectTask.task?.let { task -> shareTask(task) }
                }
                R.id.skip_this_occurrence -> {
                    // Skipping or missing an occurrence also resets its completion count to 0
                    // before saving.
                    objectTask.status = "Skipped"
                    objectTask.completionCount = 0
                    todayViewModel.saveTaskOrOccurrence(objectTask)
                }
                R.id.miss_this_occurrence -> {
                    objectTask.status = "Missed"
                    objectTask.completionCount = 0
                    todayViewModel.saveTaskOrOccurrence(objectTask)
                }
            }
        }
        // Runs for every item and type, so the menu closes even for ids not handled above.
        contextMenuDialogFragment.dismiss()
    }

    /**
     * Swipe menu actions are resolved by adapter position; a position with no object returns
     * early.
     */
    private fun onPopupMenuClick(
        todoAdapter: TaskAdapter,
        menuItem: MenuItem,
        position: Int
    ) {
        val objectTask = todoAdapter.getObject(position) ?: return
        when (menuItem.itemId) {
            // The plain priority ids change only a Task; for any other object the cast gives null
            // and no priority is set.
            R.id.normal_priority -> {
                val task: Task? = if (objectTask is Task) objectTask else null
                task?.priorityLevel = PriorityType.Normal
                todayViewModel.saveTaskOrOccurrence(task)
            }
            R.id.high_priority -> {
                val task: Task? = if (objectTask is Task) objectTask else null
                task?.priorityLevel = PriorityType.High
                todayViewModel.saveTaskOrOccurrence(task)
            }
            R.id.highest_priority -> {
                val task: Task? = if (objectTask is Task) objectTask else null
                task?.priorityLevel = PriorityType.Highest
                todayViewModel.saveTaskOrOccurrence(task)
            }
            // Both delete ids ask for confirmation; on yes the task is deleted through the view
            // model and removed from the adapter so the row disappears at once.
            R.id.delete_todo, R.id.delete -> {
                val task: Task? = if (objectTask is Task) objectTask else null
                if (task != null) {
                    StandardDialogsUtils.deleteMoveItem(requireContext(), getString(R.string.activity), object : StandardDialogListener {
                        override fun delete(isDelete: Boolean) {
                            if (!isDelete) return
                            todayViewModel.deleteTask(task)
                            todoAdapter.removeItem(task)
                        }
                    })
                }
            }
            // The recurring priority ids set priority on the parent task of an occurrence, so
            // every occurrence of that routine shares the change.
            R.id.recurring_normal_priority -> {
                if (objectTask is TaskOccurrence) {
                    objectTask.task?.priorityLevel = PriorityType.Normal
                    todayViewModel.saveTaskOrOccurrence(objectTask.task)
                } else if (objectTask is Task) {
                    objectTask.priorityLevel = PriorityType.Normal
                    todayViewModel.saveTaskOrOccurrence(objectTask)
                }
            }
            R.id.recurring_high_priority -> {
                if (objectTask is TaskOccurrence) {
                    objectTask.task?.priorityLevel = PriorityType.High
                    todayViewModel.saveTaskOrOccurrence(objectTask.task)
                } else if (objectTask is Task) {
                    objectTask.priorityLevel = PriorityType.High
                    todayViewModel.saveTaskOrOccurrence(objectTask)
                }
            }
            R.id.recurring_highest_priority -> {
                if (objectTask is TaskOccurrence) {
                    objectTask.task?.priorityLevel = PriorityType.Highest
                    todayViewModel.saveTaskOrOccurrence(objectTask.task)
                } else if (objectTask is Task) {
                    objectTask.priorityLevel = PriorityType.Highest
                    todayViewModel.saveTaskOrOccurrence(objectTask)
                }
            }
            // For an occurrence only its status changes to "Skipped"; for a Task the skip flag is
            // set, and for a daily routine each of its occurrences is saved.
            R.id.skip_recurring -> {
                if (objectTask is TaskOccurrence) {
                    objectTask.status = "Skipped"
                    todayViewModel.saveTaskOrOccurrence(objectTask)
                } else if (objectTask is Task) {
                    objectTask.isSkipped = true
                    if (objectTask.isDailyRoutine) {
                        for (taskOccurrence in objectTask.occurrences) {
                            todayViewModel.saveTaskOrOccurrence(taskOccurrence)
                        }
                    }
                }
            }
        }
    }

    /**
     * The tooltip menu is only prepared for sub-routine occurrences, so the item is cast to
     * TaskOccurrence.
     */
    private fun onSubItemMenuClick(item: Any, menuItem: MenuItem) {
        val objectTask = item as TaskOccurrence
        when (menuItem.itemId) {
            R.id.complete -> {
                subRoutineViewModel.saveSateSubTask(objectTask, "Completed")
            }
            // Undoing a completion and undoing a skip both go back to "Not Started".
            R.id.unComplete -> {
                subRoutineViewModel.saveSateSubTask(objectTask, "Not Started")
            }
            R.id.skip -> {
                subRoutineViewModel.saveSateSubTask(objectTask, "Skipped")
            }
            R.id.unSkip -> {
                subRoutineViewModel.saveSateSubTask(objectTask, "Not Started")
            }
        }
    }

    /**
     * The tip container hides at once; the dialog only decides whether tips stay off for good or
     * just for today.
     */
    private fun onCloseTodayTipsClick() {
        binding.todayDailyTipsContainer.isVisible = false

        showDialog(
            requireContext(),
            getString(R.string.today_tips),
            getString(R.string.today_tip_disable_message),
            getString(R.string.yes),
            getString(R.string.no),
            {
                // "Yes" turns tips off permanently and clears the per-day marker.
                PrefManager.todayTipsEnable = false
                PrefManager.todayTipsDisableDay = 0L
            },
            {
                // "No" stores today's midnight, which makes todayTipsVisibility return false for
                // the rest of this day only.
                val today = removeTime(Date())
                PrefManager.todayTipsDisableDay = today?.time ?: 0L
            }
        )
    }

    private fun openJournalFragment() {
        navigateToFragment(R.id.navigation_today, R.id.action_todayFragmentFragment_to_journalFragment)
    }

    /**
     * Navigates to the goals screen from the today destination.
     */
    private fun openGaolsFragment() {
        navigateToFragment(R.id.navigation_today, R.id.action_todayFragmentFragment_to_goalsFragment)
    }

    private fun openRescheduleFragment() {
        navigateToFragment(R.id.navigation_today, R.id.action_todayFragment_to_rescheduleFragment)
    }

    private fun openActivityDetailsFragment() {
        navigateToFragment(R.id.navigation_today, R.id.action_todayFragment_to_activityDetailsFragment)
    }

    /**
     * The bundle keys match ARG_OBJECT_ID and ARG_OBJECT_NAME in the companion object.
     */
    private fun openJournalFragment(task: Task) {
        navigateToFragment(
            R.id.navigation_today,
            R.id.action_todayFragment_to_navigation_journal,
            bundleOf(
                "object_id" to task.objectId,
                "object_name" to task.name
            )
        )
    }

    /**
     * Sets the flavor-specific icons and labels of the two routine buttons and their navigation.
     */
    private fun initMorningEveningButtons() {
        binding.btnMorningRoutineIcon.setImageResource(
            ApplicationUtil.getRes(
                R.drawable.ic_morning_routine_sw,
                R.drawable.ic_morning_routine,
                R.drawable.ic_morning_routine
            )
        )
        binding.btnEveningRoutineIcon.setImageResource(
            ApplicationUtil.getRes(
                R.drawable.ic_evening_routine_sw,
                R.drawable.ic_evening_routine,
                R.drawable.ic_evening_routine
            )
        )

        binding.btnMorningRoutine.text = ApplicationUtil.getString().morningRoutinesButtonName()
        binding.btnEveningRoutine.text = ApplicationUtil.getString().eveningRoutinesButtonName()

        binding.btnMorningRoutineContainer.setOnClickListener {
            navigateToFragment(R.id.navigation_today, R.id.action_todayFragment_to_morningThoughtsFragment)
        }
        binding.btnEveningRoutineContainer.setOnClickListener {
            // The evening reflections screen opens for yesterday when the routine tab state is
            // Yesterday; the key matches ARG_YESTERDAY.
            val isYesterday = todayViewModel.isRoutineContainerLiveData.value == TodayTabState.Yesterday
            navigateToFragment(R.id.navigation_today, R.id.action_todayFragment_to_dailyReflectionsFragment, bundleOf(
                "yesterday" to isYesterday))
        }
    }

    /**
     * The tip stored in preferences is reused only when its date equals today's midnight and it
     * has an author or text; otherwise a fresh tip is loaded.
     */
    private fun todayTips() {
        if (todayTipsVisibility()) {
            val today = removeTime(Date())
            if (today != null && PrefManager.dailyTipsDate == today.time
                    && (!PrefManager.dailyTipsAuthor.isNullOrEmpty() || !PrefManager.dailyTipsTip.isNullOrEmpty())) {
                binding.todayDailyTipsContainer.isVisible = todayTipsVisibility()
                binding.todayDailyTipsAuthor.text = PrefManager.dailyTipsAuthor
                binding.todayDailyTipsTip.text = PrefManager.dailyTipsTip
            } else {
                // After await the view may already be destroyed, so the binding is read through
                // _binding with safe calls.
                GlobalScope.launch(Dispatchers.Main) {
                    val tips = DAL.instance.dailyTipsManager.get(true).await()
                    _binding?.todayDailyTipsContainer?.isVisible = todayTipsVisibility()

                    tips?.let {
                        _binding?.todayDailyTipsAuthor?.text = it.first
                        // The loaded tip text is wrapped in double quotes before display.
                        _binding?.todayDailyTipsTip?.text = "\"" + it.second + "\""
                    }
                }
            }
        }
    }

    /**
     * True only for the "SuccessWizard" flavor string, with tips enabled and not dismissed today:
     * a dismissal stores that day's midnight, and once the date changes the comparison fails and
     * tips return.
     */
    private fun todayTipsVisibility(): Boolean {
        return ApplicationUtil.flavor == "SuccessWizard" && PrefManager.todayTipsEnable && PrefManager.todayTipsDisableDay != removeTime(Date())?.time
    }

    /**
     * Registered in onCreate and removed in onDestroy. When the day of year differs from
     * selectedDay, e.g. after midnight, the whole activity is recreated so every screen reloads
     * for the new day; the null check skips this while detached.
     */
    private val timeLineUpdateListener = object : UpdateTimeLineListener {
        override fun onUpdateTimeLine() {
            val dayOfYear = removeTime(Date())?.getDayOfYear()
            if (dayOfYear != selectedDay && activity != null) {
                requireActivity().recreate()
                selectedDay = dayOfYear
            }
        }
    }

    /**
     * Only one picker is visible at a time, but both write the chosen date into the same LiveData,
     * which the list and share text read.
     */
    private fun dayPickerSetCallback() {
        binding.dayPickerGwPw.setCallback(object : WDayPicker.Callback {
            override fun onDateChange(date: Date) {
                todayViewModel.targetDateLiveData.value = date
            }
        })
        binding.dayPickerSw.setCallback(object : WDayPicker.Callback {
            override fun onDateChange(date: Date) {
                todayViewModel.targetDateLiveData.value = date
            }
        })
    }

    /**
     * The first three showings need a new, later day each; after that a showing needs at least 7
     * days since the last one. The date is saved before the dialog is shown.
     */
    private fun showSendGiftFriendDialog() {
        if (!PrefManager.isInviteFriendPopupEnabled) return
        val shownDates: MutableList<Date> = PrefManager.inviteFriendPopupShownDates
        val today = removeTime(Date()) ?: Date()
        if (shownDates.isNullOrEmpty()) {
            shownDates.add(today)
            PrefManager.inviteFriendPopupShownDates = shownDates
        } else if (shownDates.size < 3) {// 0,1,2
            if (today.after(shownDates.last())) {
                shownDates.add(today)
                PrefManager.inviteFriendPopupShownDates = shownDates
            } else {
                return
            }
        } else { //equal or more 3
            val lastShownDate = shownDates.last()
            if (today.after(lastShownDate) && lastShownDate.getDaysBetween(today) >= 7) {
                shownDates.add(today)
                PrefManager.inviteFriendPopupShownDates = shownDates
            } else {
                return
            }
        }
        giftFriendDialogFragment.showDialog(requireActivity().supportFragmentManager, null,
            object : GetGiftDialogFragment.Callback {
                override fun onInviteFriend() {
                    navigateToFragment(R.id.navigation_today, R.id.action_todayFragment_to_giftFriend)
                }
            })
    }

    /**
     * Skipped when the fragment is not visible, the sync controller is in background state, or
     * guidance is turned off.
     */
    private fun showPersonalGuidanceDialogIfNeeded() {
        if (!isVisible || Wizard.instance.syncController.isBackgroundState) return
        if (PrefManager.personalGuidanceDisabled) return
        val accountPlan = accountPlan()
        val shownDates: MutableList<Date>? = PrefManager.personalGuidanceDatesWasShown
        // First showing: a Free account whose user was created within the last 5 days is skipped;
        // otherwise today's date is saved and the dialog shown.
        if (shownDates != null && shownDates.isEmpty()) {
            if (accountPlan == Account.Plan.Free && todayViewModel.userCratedWithinDays(5)) {
                return
            }
            val today = removeTime(Date()) ?: Date()
            PrefManager.personalGuidanceDatesWasShown = mutableListOf(today)
            personalGuidanceDialogFragment.showDialog(requireActivity().supportFragmentManager, null)
        } else {
            val shownDatesSafe = PrefManager.personalGuidanceDatesWasShown!!
            val today = removeTime(Date()) ?: Date()
            val lastShownDate = shownDatesSafe.last()
            if (today.after(lastShownDate) && lastShownDate.getDaysBetween(today) >= 7) {
                shownDatesSafe.add(today)
                PrefManager.personalGuidanceDatesWasShown = shownDatesSafe
                personalGuidanceDialogFragment.showDialog(requireActivity().supportFragmentManager, null)
            }
        }
    }

    /**
     * Builds an English summary of the last 14 days and shows it only when points are above zero.
     */
    private fun showAccomplishmentsPopup() {
        val accomplishments = todayViewModel.calculateAccomplishments()
        if (accomplishments.points > 0) {
            val name = nameForPoints(accomplishments.points)
            var description = "Over the past 14 days you have completed "
            if (accomplishments.goals > 0) {
                description += accomplishments.goals.toString() + " Goal"
                description += if (accomplishments.goals > 1) "s" else ""
            }
            // Separators depend on which counts are non-zero: goals 2, milestones 1, activities 3
            // give "2 Goals, 1 Milestone and 3 Activities."; goals 0, milestones 1, activities 1
            // give "1 Milestone and 1 Activity.".
            if (accomplishments.milestones > 0) {
                description += if (accomplishments.goals > 0) {
                    if (accomplishments.activities > 0) ", " else " and "
                } else ""
                description += accomplishments.milestones.toString() + " Milestone"
                description += if (accomplishments.milestones > 1) "s" else ""
            }
            if (accomplishments.activities > 0) {
                description += if (accomplishments.goals > 0 || accomplishments.milestones > 0) {
                    " and "
                } else ""
                description += accomplishments.activities.toString() + " Activit"
                description += if (accomplishments.activities > 1) "ies" else "y"
            }
            description += "."
            openDialogEmpty("You are a $name", description)
        }
    }

    /**
     * Uses the current account's plan and falls back to the account manager's authorized plan when
     * there is no current account.
     */
    private fun accountPlan(): Account.Plan {
        return Account.currentAccount()?.plan ?: DAL.instance.accountManager.authorizedPlan
    }

    /**
     * Only Premium accounts may share; every other plan gets an upgrade prompt instead of the
     * share screen.
     */
    private fun shareTask(task: Task) {
        val accountPlan = accountPlan()
        if (accountPlan != Account.Plan.Premium) {
            val appName = ApplicationUtil.getString().appNamePremium()
            val message = getString(R.string.to_share_a_activity_please_upgrade_to_appName, appName)
            openDialog(appName, message)
        } else {
            navigateToFragment(
                R.id.navigation_today,
                R.id.action_todayFragment_to_shareFragment,
                bundleOf(
                    "objectId" to task.objectId,
                    "objectType" to "task",
                    "objectName" to task.name,
                )
            )
        }
    }

    /**
     * Logs a subscription impression with the same trigger and screen values that the OK button
     * then passes to the upgrade page.
     */
    private fun openDialog(appName: String?, message: String?) {
        val bundle = bundleOf(
            "triggered_by" to message,
            "previous_screen" to screenEventName
        )
        val subscription = JSONObject()
        subscription.put("layout", "Upgrade Account Popup")
        subscription.put("triggered_by", bundle.getString("triggered_by"))
        subscription.put("previous_screen", bundle.getString("previous_screen"))
        Singular.eventJSON("subscription_impression", subscription)

        val dialog = AlertDialog.Builder(ContextThemeWrapper(requireContext(), R.style.AlertDialogCustom))
            .setTitle(appName)
            .setMessage(message)
            .setPositiveButton(getString(R.string.ok)) { _, _ ->
                openUpgradeAccountPage(
                    R.id.navigation_today,
                    R.id.action_todayFragment_to_accountStatusFragment,
                    R.id.action_todayFragment_to_accountStatusNewFragment,
                    bundle
                )
            }
            .create()
        dialog.show()
    }

    /**
     * Information-only dialog; OK just closes it.
     */
    private fun openDialogEmpty(title: String, message: String?) {
        val dialog = AlertDialog.Builder(ContextThemeWrapper(requireContext(), R.style.AlertDialogCustom))
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(getString(R.string.ok)) { _, _ ->
            }
            .create()
        dialog.show()
    }

    private fun permissionAlreadyGranted(): Boolean {
        // Only read access is checked, while requestPermission asks for both read and write.
        val result = ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_CALENDAR)
        return result == PackageManager.PERMISSION_GRANTED
    }

    private fun requestPermission() {
        ActivityCompat.requestPermissions(
            requireActivity(),
            arrayOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR), 102
        )
    }

    /**
     * The subtask and sub-routine editors read the parent task from the shared activity details
     * view model, so it is set before navigating.
     */
    private fun addSubTaskClick(it: Task) {
        activityDetailsViewModel.setTask(it)
        navigateToFragment(R.id.navigation_today, R.id.action_todayFragment_to_subTaskDetailFragment)
    }

    private fun addSubRoutineClick(it: Task) {
        activityDetailsViewModel.setTask(it)
        navigateToFragment(R.id.navigation_today, R.id.action_todayFragment_to_subRoutineDetailFragment)
    }

    /**
     * Toggles completion. Completing plays a sound and, when motivation is enabled, shows a
     * banner; un-completing only clears the flag. Returns early when the fragment has no context.
     */
    private fun completeTaskClick(it: Any) {
        if (context == null) {
            return
        }
        if (it is Task) {
            if (it.isCompleted) {
                it.isCompleted = false
            } else {
                todayViewModel.playAudioComplete(requireContext())
                it.isCompleted = true
                if (PrefManager.saveMotivation) {
                    val fm = requireActivity().supportFragmentManager
                    todayViewModel.showMotivationBanner(fm)
                    // When the congratulation banner is shown, the flying image turns on 3000 ms
                    // later and off 2000 ms after that, so it is visible for about two seconds.
                    if (congratulationViewModel.showMotivationBanner(it)) {
                        val timelineDelay: Long = 3000
                        object : CountDownTimer(timelineDelay, timelineDelay) {
                            override fun onTick(millisUntilFinished: Long) {}
                            override fun onFinish() {
                                congratulationViewModel.isShowFlyingImage.value = true
                                val delay: Long = 2000
                                object : CountDownTimer(delay, delay) {
                                    override fun onTick(millisUntilFinished: Long) {}
                                    override fun onFinish() {
                                        congratulationViewModel.isShowFlyingImage.value = false
                                    }
                                }.start()
                            }
                        }.start()
                    }
                }
            }
            // For a daily routine each occurrence is saved instead of the task itself.
            if (it.isDailyRoutine) {
                val list = it.occurrences
                for (taskOccurrence in list) {
                    todayViewModel.saveTaskOrOccurrence(taskOccurrence)
                }
            } else {
                todayViewModel.saveTaskOrOccurrence(it)
            }
        } else if (it is TaskOccurrence) {
            if (it.isCompleted) {
                it.isCompleted = false
            } else {
                todayViewModel.playAudioComplete(requireContext())
                it.isCompleted = true
                if (PrefManager.saveMotivation) {
                    val fm = requireActivity().supportFragmentManager
                    todayViewModel.showMotivationBanner(fm)
                }
                // The target result is filled in only when completing, never when un-completing.
                setTargetResult(it)
            }
            todayViewModel.saveTaskOrOccurrence(it)
        }
    }

    /**
     * Does nothing unless the parent task has a positive numerical target; a missing task counts
     * as target 0.
     */
    private fun setTargetResult(taskOccurrence: TaskOccurrence) {
        val numericalTarget = taskOccurrence.task?.numericalTarget ?: 0.0
        if (numericalTarget > 0) {
            val completionCount = taskOccurrence.completionCount
            val dailyResult = taskOccurrence.dailyResult
            val repeatCount = taskOccurrence.task?.safeRepeatCount ?: 1
            // The result is the target scaled by completions over repeats: target 10,
            // completionCount 3 and repeatCount 5 give 6.0.
            val result: Double = numericalTarget * completionCount / repeatCount
            val occurrenceResult = taskOccurrence.dailyResult ?: 0.0
            // An existing non-zero daily result is never overwritten; the value is only written
            // into an empty (null or 0.0) result.
            if ((dailyResult == null || dailyResult == 0.0) && result > occurrenceResult) {
                taskOccurrence.dailyResult = result
            }
        }
    }

    /**
     * 0 and 1 use the singular string ("0 point", "1 point") and any other count uses the plural;
     * the title and award icon follow the level.
     */
    private fun updatePoints(points: Int) {
        var pointsStr = points.toString()
        pointsStr += " " + if (points == 0 || points == 1) {
            getString(R.string.point)
        } else {
            getString(R.string.points)
        }
        binding.pointsCount.text = pointsStr
        binding.pointsTitle.text = nameForPoints(points)

        val iconId = when(levelForPoints(points)) {
            2 -> R.drawable.ic_award_2
            3 -> R.drawable.ic_award_3
            4 -> R.drawable.ic_award_4
            else -> R.drawable.ic_award_1
        }
        binding.awardIcon.setImageResource(iconId)
    }

    /**
     * Maps points to a level from 1 to 4: up to 24 is 1, 25 to 49 is 2, 50 to 99 is 3, 100 or more
     * is 4; negative values fall into level 1.
     */
    private fun levelForPoints(points: Int): Int {
        return when {
            points <= 24 -> 1
            points <= 49 -> 2
            points < 100 -> 3
            else -> 4
        }
    }

    /**
     * Level n reads entry n - 1 of the string array, so the array needs at least four entries.
     */
    private fun nameForPoints(points: Int): String {
        val level = levelForPoints(points)
        val texts = resources.getStringArray(R.array.daily_performance_text_list)
        return if(level in 1..4) texts[level - 1] else texts[0]
    }

    private fun updateSpecialOfferText() {
        val account = Account.currentAccount()
        // The available discount takes priority over the account's plain discount.
        val specialOfferText = account?.availableDiscount ?: account?.discount

        var isSpecialOfferEnabled = false
        try {
            // The text must parse as a whole number above zero; "25" enables the banner, while
            // "abc" throws, is caught and leaves it off.
            isSpecialOfferEnabled = !specialOfferText.isNullOrEmpty() && specialOfferText.toLong() > 0
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Without an offer the daily tip is used; with one the tip is hidden and the banner shows
        // e.g. "25% " plus the offer string, linking to the upgrade page.
        if (!isSpecialOfferEnabled) {
            todayTips()
        } else {
            binding.todayDailyTipsContainer.visibility = View.GONE
            binding.specialOfferText.text = specialOfferText + "% " + getString(R.string.off_limited_time_offer)
            binding.specialOfferContainer.setOnClickListener {
                val bundle = bundleOf(
                    "triggered_by" to binding.specialOfferText.text,
                    "previous_screen" to screenEventName
                )
                openUpgradeAccountPage(
                    R.id.navigation_today,
                    R.id.action_todayFragment_to_accountStatusFragment,
                    R.id.action_todayFragment_to_accountStatusNewFragment,
                    bundle
                )
            }
        }
        binding.specialOfferContainer.visibility = if (isSpecialOfferEnabled) View.VISIBLE else View.GONE
    }

    /**
     * At zero or below the countdown hides, the offer container goes away and the daily tip takes
     * its place.
     */
    private fun updateTimerLabel(counter: Long) {
        binding.specialOfferCountdownTimerLabel.visibility =
            if (counter > 0) View.VISIBLE else View.GONE
        if (counter <= 0) {
            todayTips()
            binding.specialOfferContainer.visibility = View.GONE
        }

        // Splits seconds into hours, minutes and seconds: 3725 gives "1 h : 2 m : 5 s"; hours are
        // taken modulo 24.
        var second = counter
        val hours = second / 3600 % 24
        second %= 3600
        val minutes = second / 60
        second %= 60
        binding.specialOfferCountdownTimerLabel.text = "$hours h : $minutes m : $second s"
    }

    /**
     * One-shot: the onboarding flag set in onCreate is cleared before the main activity opens the
     * upgrade options page.
     */
    override fun onStop() {
        super.onStop()
        if (onBoardingViewModel.showUpgradeOptions) {
            onBoardingViewModel.showUpgradeOptions = false
            val mainActivity = getMainActivity()
            mainActivity?.showUpgradeOptionsPage()
        }
    }

    /**
     * Drops the binding so the view can be freed, resets the account status view model, and
     * removes the coach-mark page added in onViewCreated.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
        accountStatusViewModel.resetState()
        CoachMarkController.removePage(
            Page.PageNames.TodayFragment
        )
    }

    /**
     * Pairs with the registration in onCreate, so the day-change listener lives as long as the
     * fragment instance, not just its view.
     */
    override fun onDestroy() {
        super.onDestroy()
        TimeLineController.removeTimeChangeListener(timeLineUpdateListener)
    }

    /**
     * Set in onCreate before the menu is inflated; the stored items are read by the
     * isFilteredLiveData observer.
     */
    private var menuId = 0
    private var menuItemPlus: MenuItem? = null
    private var menuItemDisplayOption: MenuItem? = null
    private var menuItemDisplayOptionFiltered: MenuItem? = null

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(menuId, menu)
        menuItemPlus = menu.findItem(R.id.plus)
        menuItemDisplayOption = menu.findItem(R.id.display_options)
        menuItemDisplayOptionFiltered = menu.findItem(R.id.display_options_filtered)
    }

    /**
     * Returns true for every item, including ids not handled here.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.calendar -> {
                val mainActivity = getMainActivity()
                mainActivity?.goToCalendarPage()
            }
            R.id.settings -> navigateToFragment(R.id.navigation_today, R.id.action_todayFragment_to_navigation_more)

            R.id.display_options_filtered,
            R.id.display_options -> {
                val fragmentManager = requireActivity().supportFragmentManager
                displayOptionsDialogFragment.show(fragmentManager, "DisplayOptionsDialogFragment")
            }
            R.id.plus -> addActivity()
            R.id.time_log -> openTimeLogPage()
        }
        return true
    }

    /**
     * Reuses the edit dialog layout as an add menu with three relabeled options; the delete option
     * is hidden and the third option is only made visible in the two flavors checked below.
     */
    private fun addActivity() {
        val popInflate = LayoutInflater.from(context)
        val mView = DialogEditBinding.inflate(popInflate, null, false)
        val popUp = PopupWindow(
            mView.root,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, true
        )

        // Offsets are converted from dp to pixels so the popup's position scales with screen
        // density.
        var maxHeight = requireContext().resources.displayMetrics.heightPixels * 2 / 3
        var selectedLayoutParams =mView.dialogContainer.layoutParams as LinearLayout.LayoutParams

        mView.dialogBackground.layoutParams.width = 560
        mView.dialogHintEditTv.text = getString(R.string.add_activity)
        mView.dialogHintEditIv.setImageResource(R.drawable.ic_am_add_todo)
        mView.dialogHintShareTv.text = getString(R.string.schedule_routine)
        mView.dialogHintShareIv.setImageResource(R.drawable.ic_am_schedule_routine)
        mView.dialogHintAddTodoTv.text = getString(R.string.add_daily_ritual)
        mView.dialogHintAddTodoIv.setImageResource(R.drawable.ic_am_add_daily_routine)

        mView.dialogHintShareContainer.visibility = View.VISIBLE
        if (ApplicationUtil.isSuccessWizard() || ApplicationUtil.isGoalsWizard()) {
            mView.dialogHintAddTodoContainer.visibility = View.VISIBLE
            mView.shareBottomView.visibility = View.VISIBLE
        }
        mView.dialogHintDeleteTv.visibility = View.GONE
        popUp.isTouchable = true
        popUp.isFocusable = true
        popUp.isOutsideTouchable = true
        popupItemClick(mView, popUp)
        val x = dpToPx(requireContext(), -200).toInt()
        val y = dpToPx(requireContext(), -125).toInt()
        mView.dialogBackground.background =
            ContextCompat.getDrawable(requireContext(), R.drawable.ic_popover)
        selectedLayoutParams.setMargins(0, 40, 0, 50)
        popUp.isTouchable = true
        popUp.isFocusable = true
        popUp.isOutsideTouchable = true
        popUp.showAsDropDown(binding.plusButton, y, x, Gravity.TOP)
        mView.dialogContainer.layoutParams = selectedLayoutParams
        // Dimming is applied after the popup is shown.
        popUp.dimBehind()
    }

    private fun openTimeLogPage() {
        navigateToFragment(R.id.navigation_today, R.id.action_todayFragment_to_timeLogFragment)
    }
    
    private fun timekeeperTaskOccurrence(taskOccurrence: TaskOccurrence) {
        GlobalScope.launch(Dispatchers.Main) {
            openTimekeeperPage(taskOccurrence)
        }
    }

    /**
     * The timekeeper screen reads its task from the shared view model, so it is prepared before
     * navigating.
     */
    private fun openTimekeeperPage(objectTask: Any) {
        timekeeperViewModel.prepareTimeKeeper(objectTask)
        navigateToFragment(
            R.id.navigation_today,
            R.id.action_todayFragment_to_startActivity
        )
    }

    /**
     * Each option closes the popup first; both routine options then go through checkLimitations
     * and do nothing when the plan limit is reached.
     */
    private fun popupItemClick(mView: DialogEditBinding, popUp: PopupWindow) {
        mView.dialogHintEditTv.setOnClickListener {
            popUp.dismiss()
            openAddActivity()
        }
        mView.dialogHintShareTv.setOnClickListener {
            popUp.dismiss()
            if(checkLimitations(ActivityDetailState.ADD_ROUTINE)) {
                activityDetailsViewModel.state = ActivityDetailState.ADD_ROUTINE
                // A new recurring task is put into the editor in add-routine mode.
                activityDetailsViewModel.setTask(Task(isRecurring = true))
                openActivityDetailsFragment()
            }
        }
        mView.dialogHintAddTodoTv.setOnClickListener {
            popUp.dismiss()
            if(checkLimitations(ActivityDetailState.ADD_ROUTINE)) {
                activityDetailsViewModel.state = ActivityDetailState.ADD_ROUTINE
                val typeObjectID: Long = 101
                navigateToFragment(R.id.navigation_today, R.id.action_todayFragmentFragment_to_habit_example_fragment,
                    bundleOf("taskTypeObjectID" to typeObjectID)
                )
            }
        }
    }

    /**
     * Opens the editor with a new non-recurring task dated today at midnight, unless a Free plan
     * has reached its activity limit.
     */
    private fun openAddActivity() {
        if(checkLimitations(ActivityDetailState.ADD_ACTIVITY)) {
            activityDetailsViewModel.state = ActivityDetailState.ADD_ACTIVITY
            activityDetailsViewModel.setTask(Task(targetDate = removeTime(Date()), isRecurring = false))
            openActivityDetailsFragment()
        }
    }

    /**
     * Without an occurrence the selected date in the bundle is null, and the tracking screen
     * receives only the task id.
     */
    private fun openTrackHabit(task: Task, taskOccurrence: TaskOccurrence?) {
        val taskObjectId: Long = task.objectId
        val taskOcc: Date? = taskOccurrence?.date
        val taskDate = taskOcc?.time

        navigateToFragment(
            R.id.navigation_today,
            R.id.action_todayFragment_to_trackHabit,
            bundleOf("task_object_id" to taskObjectId,
                "task_occurrence_selected_date" to taskDate)
        )
    }

    /**
     * Only Free accounts are limited; with a limit of 5, a fifth existing item already blocks the
     * next one, shows the upgrade dialog and returns false.
     */
    private fun checkLimitations(state: ActivityDetailState): Boolean {
        val accountPlan = accountPlan()
        // Adding an activity counts to-dos against the activity limit; every other state counts
        // recurring items against the routine limit.
        val maxItems = if (state == ActivityDetailState.ADD_ACTIVITY) {
            numberOfFreeItems(LimitedItemsType.ACTIVITY)
        } else {
            numberOfFreeItems(LimitedItemsType.ROUTINES)
        }
        val upgradeName = ApplicationUtil.getString().advancedOrPremium()
        val errorMessage =
            "To set more than $maxItems Activities please upgrade to $upgradeName account"
        if (state == ActivityDetailState.ADD_ACTIVITY) {
            if (accountPlan == Account.Plan.Free && todayViewModel.todoCount() >= maxItems) {
                openDialog(upgradeName, errorMessage)
                return false
            }
        } else {
            if (accountPlan == Account.Plan.Free && todayViewModel.recurringCount() >= maxItems) {
                openDialog(upgradeName, errorMessage)
                return false
            }
        }
        return true
    }

    /**
     * When the view model reports that this subtask change affects its parent, the user is asked
     * whether to complete the parent occurrence or activity; the subtask itself is saved in either
     * case.
     */
    override fun changeSubTaskStateListener(subTasks: SubTasks) {
        val (isChild, result) = subTaskViewModel.checkStateSubTask(subTasks)
        if (result) {
            showDialog(
                requireContext(),
                getString(if (isChild) R.string.complete_occurrence else R.string.complete_activity),
                getString(if (isChild) R.string.complete_subtask_related_occurrence else R.string.complete_subtask_related_activity),
                getString(R.string.yes),
                getString(R.string.no),
                positiveCallback = {
                    if (isChild) {
                        // isChild selects the parent occurrence over the parent task; the one
                        // chosen is assumed to be set.
                        completeTaskClick(subTasks.parentOccurrence!!)
                    } else {
                        completeTaskClick(subTasks.parentTask!!)
                    }
                }
            )
        }
        subTaskViewModel.saveSateSubTask(subTasks)
    }

    /**
     * A null task from the adapter is ignored; otherwise the matching editor opens for it.
     */
    override fun setOnSubTaskItemClickListener(task: Task?) {
        task?.let { addSubTaskClick(it) }
    }

    override fun setOnSubRoutineItemClickListener(task: Task?) {
        task?.let { addSubRoutineClick(it) }
    }

    /**
     * Prepares the tooltip menu for this sub-routine occurrence and shows it at the x, y position
     * with the given icon; selections come back through onSubItemMenuClick.
     */
    override fun changeSubRoutineStateListener(
        subRoutineOccurrence: TaskOccurrence,
        x: Int,
        y: Int,
        iconBitmap: Bitmap?
    ) {
        todayViewModel.prepareSubItemTooltipMenu(subItemTooltipDialogFragment, subRoutineOccurrence)

        val fragmentManager = requireActivity().supportFragmentManager
        subItemTooltipDialogFragment.show(
            fragmentManager, "StatsTooltipDialogFragment", x, y, iconBitmap)
    }

    /**
     * The print/share flow captures the list view itself.
     */
    override fun socialShareView(callback: SendPrintManager.ViewCallback) {
        callback.onResult(binding.rvToday)
    }

    /**
     * Today's date yields the "today targets" label; other dates are formatted as "MMM d, yyyy",
     * and no date yields an empty string.
     */
    override fun socialShareMessageSubject(): String {
        val targetDate = todayViewModel.targetDateLiveData.value
        return if (targetDate != null && isToday(targetDate)) {
            getString(R.string.widget_label_today_targets)
        } else {
            todayViewModel.targetDateLiveData.value?.toStringFormat("MMM d, yyyy").orEmpty()
        }
    }

    /**
     * Returns "" when there is no data set. Keys that are not GroupAdapter.Group are skipped.
     */
    override fun socialShareMessageBody(isHTML: Boolean): String {
        var textBody = ""
        val dataSet = todayViewModel.dataSetLiveData.value ?: return textBody

        val itr = dataSet.keys.iterator()
        while (itr.hasNext()) {
            val value = itr.next()
            val group = value as? GroupAdapter.Group
            if (group != null) {
                // Groups are separated by three line breaks (HTML <br> or newlines) and items by
                // two; each group title comes first when it is present.
                if (textBody.isNotEmpty()) textBody += if (isHTML) "<br><br><br>" else "\n\n\n"
                if (!group.title.isNullOrEmpty()) {
                    textBody += if (isHTML) {
                        "<label style='font-family:Avenir-Medium;'>" + group.title + "</label>"
                    } else {
                        group.title
                    }
                }
                val taskList = dataSet[group] ?: continue
                for (item in taskList) {
                    if (textBody.isNotEmpty()) textBody += if (isHTML) "<br><br>" else "\n\n"
                    // An occurrence is written using its parent task, a plain Task directly, and
                    // anything else is skipped by continue.
                    textBody += Task.textOfTask((item as? TaskOccurrence)?.task ?: item as? Task ?: continue, false, isHTML)
                }
            }
        }
        return textBody
    }

    /**
     * ARG_YESTERDAY, ARG_OBJECT_ID and ARG_OBJECT_NAME hold the same keys this fragment writes
     * into its navigation bundles.
     */
    companion object {
        const val ARG_OBJECT_ID = "object_id"
        const val ARG_OBJECT_NAME = "object_name"
        const val ARG_OBJECT_TYPE = "object_type"
        const val ARG_YESTERDAY = "yesterday"
    }
}
