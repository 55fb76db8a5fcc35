package com.dorsafen.goalswizard.ui.main.activities

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import com.dorsafen.goalswizard.ApplicationUtil
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.FragmentActivityDetailsBinding
import com.dorsafen.goalswizard.dialogs.ImageDialogFragment
import com.dorsafen.goalswizard.manager.PrefManager
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.ui.colors.ColorsViewModel
import com.dorsafen.goalswizard.ui.main.activities.sound.SetAlertSoundViewModel
import com.dorsafen.goalswizard.ui.main.activities.stats.swgw.todo.ToDoSelectorViewModel
import com.dorsafen.goalswizard.ui.main.goals.linkedgoal.LinkedGoalViewModel
import com.dorsafen.goalswizard.ui.main.more.googlecalendar.CalendarViewModel
import com.dorsafen.goalswizard.ui.main.tags.TagsViewModel
import com.dorsafen.goalswizard.ui.main.units.UnitsViewModel
import com.dorsafen.goalswizard.utils.AnalyticsUtils
import com.dorsafen.goalswizard.viewmodels.FilesViewModel
import com.dorsafen.goalswizard.wizardenums.ActivityDetailState
import java.util.Calendar
import org.json.JSONObject

class ActivityDetailsFragment : BaseFragment(false) {
	private var _binding: FragmentActivityDetailsBinding? = null
	/**
	 * Valid only between onCreateView and onDestroyView; access outside that window throws.
	 */
	private val binding get() = _binding!!
	
	private val activityDetailsViewModel: ActivityDetailsViewModel by activityViewModels()
	private val linkedGoalViewModel: LinkedGoalViewModel by activityViewModels()
	private val tagsViewModel: TagsViewModel by activityViewModels()
	private val filesViewModel: FilesViewModel by activityViewModels()
	private val unitsViewModel: UnitsViewModel by activityViewModels()
	/**
	 * These view models are scoped to this fragment and start fresh with each instance, unlike the
	 * activity-scoped ones shared with other screens.
	 */
	private val recurringSelectorViewModel: RecurringSelectorViewModel by viewModels()
	private val toDoSelectorViewModel: ToDoSelectorViewModel by viewModels()
	private val activitiesViewModel: ActivitiesViewModel by viewModels()
	private val reminderViewModel: ReminderViewModel by viewModels()
	private val colorsViewModel: ColorsViewModel by viewModels()
	private val soundsViewModel: SetAlertSoundViewModel by activityViewModels()
	private val calendarViewModel: CalendarViewModel by activityViewModels()
	
	private val imageDialogFragment: ImageDialogFragment = ImageDialogFragment.newInstance()
	private var activeOccurrenceTimeIndex: Int? = null
	
	private val onToDoTypeClick: View.OnClickListener = ToDoTypeClickListener()
	private val onRecurringTypeClick: View.OnClickListener = RecurringTypeClickListener()
	private val onDayPartClick: View.OnClickListener = DayPartClickListener()
	
	private var isCheckBoxUnchecked = false
	private var habitsCount = 0
	private var todoCount = 0
	private var recurringCount = 0
	
	/**
	 * Returns an empty string outside the add state; onCreate still passes it to addStep.
	 */
	override fun getScreenEventName(): String {
		return if (activityDetailsViewModel.state == ActivityDetailState.ADD_ACTIVITY) {
			getString(if (activityDetailsViewModel.isRecurring) R.string.add_activity else R.string.schedule_routine)
		} else {
			""
		}
	}
	
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setHasOptionsMenu(true)
		onBoardingViewModel.addStep(getScreenEventName())
		// Onboarding view events are sent only while onboarding with a non-empty temporary
		// username; daily routine wins over day parts, then the app variant decides.
		if (onBoardingViewModel.isOnBoardingProcess) {
			if (!PrefManager.tempUsername.isNullOrEmpty()) {
				if (activityDetailsViewModel.isDailyRoutine) {
					AnalyticsUtils.sendEvent(AnalyticsUtils.AnalyticsEvents.OnboardingScheduleRitualView)
				} else if (activityDetailsViewModel.dayPartsLiveData.value?.isNotEmpty() == true) {
					AnalyticsUtils.sendEvent(AnalyticsUtils.AnalyticsEvents.OnboardingScheduleMorningRoutineView)
				} else {
					if (ApplicationUtil.isGoalsWizard) {
						AnalyticsUtils.sendEvent(AnalyticsUtils.AnalyticsEvents.OnboardingScheduleGWView)
					} else {
						AnalyticsUtils.sendEvent(AnalyticsUtils.AnalyticsEvents.OnboardingScheduleSWView)
					}
				}
			}
		}
		// Duplicated subtasks are applied once and then cleared, so a later fragment does not
		// apply them again.
		if (activityDetailsViewModel.duplicateTaskSubTaskList?.isNotEmpty() == true) {
			activityDetailsViewModel.subTaskLiveData.value = activityDetailsViewModel.duplicateTaskSubTaskList
			activityDetailsViewModel.duplicateTaskSubTaskList = null
		}
		// Observers use the fragment lifecycle rather than the view's, so they stay active across
		// view recreation; postValue delivers later on the main thread.
		activityDetailsViewModel.taskLiveData.observe(this) { task ->
			if (task != null) {
				reminderViewModel.task = task
				toDoSelectorViewModel.dateLiveData.postValue(task.date)
				tagsViewModel.taskLiveData.postValue(task)
				filesViewModel.taskLiveData.postValue(task)
			}
		}
		filesViewModel.bitmapLiveData.observe(this) { bitmap ->
			activityDetailsViewModel.bitmap = bitmap
			// Reassigning the current task to the data set makes its observers refresh after the
			// bitmap changes.
			filesViewModel.dataSetLiveData.value = activityDetailsViewModel.taskLiveData.value
		}
		// The recurring selector is seeded only when a task already exists at creation time.
		activityDetailsViewModel.taskLiveData.value?.let { task ->
			recurringSelectorViewModel.initialize(
				task.safeRepeatType,
				task.safeRepeatCount,
				task.safeRepeatDays,
				task.safeMonths,
				task.safeRepetitionInterval,
			)
		}
	}
	
	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		setTitle(activityDetailsViewModel.title)
		_binding = FragmentActivityDetailsBinding.inflate(inflater, container, false)
		return binding.root
	}
	
	override fun onDestroyView() {
		super.onDestroyView()
		// Dropping the binding keeps the destroyed view from being held by the fragment.
		_binding = null
	}
	
	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		startAnalytics()
		initModelCountObservers()
		initName()
		initNote()
		initSubTasks()
		initTarget()
		initRepetition()
		initDailyRepetitionDailyCheckboxViews()
		initFrequencySection()
		initRepetitionIntervalSection()
		initTimeSection()
		initDurationSection()
		initStartDateSection()
		initEndDateSection()
		initTagSection()
		initAddImageSection()
		initLinkedGoalSection()
		initHighPrioritySection()
		initColorPickerSection()
		initReminderSection()
		initGoogleCalendarSection()
	}
	
	private fun startAnalytics() {
		if (activityDetailsViewModel.isDailyRoutine) {
			val json = JSONObject()
			json.put("name", activityDetailsViewModel.taskLiveData.value ?: "")
			AnalyticsUtils.sendEventWithProps(AnalyticsUtils.AnalyticsEvents.ScheduleRitualView, json)
		} else if (activityDetailsViewModel.isRecurring) {
			if (activityDetailsViewModel.taskLiveData.value?.type == "Habit") {
				val json = JSONObject()
				json.put("name", activityDetailsViewModel.taskLiveData.value ?: "")
				AnalyticsUtils.sendEventWithProps(AnalyticsUtils.AnalyticsEvents.ScheduleHabitView, json)
			} else {
				val json = JSONObject()
				json.put("name", activityDetailsViewModel.taskLiveData.value ?: "")
				AnalyticsUtils.sendEventWithProps(AnalyticsUtils.AnalyticsEvents.ScheduleRoutineView, json)
			}
		} else {
			AnalyticsUtils.sendEvent(AnalyticsUtils.AnalyticsEvents.SetActivityView)
		}
	}
	
	private inner class DayPartClickListener : View.OnClickListener {
		override fun onClick(dayPartView: View) {
			if (activityDetailsViewModel.isRecurring) {
				// The set starts empty on every click and is rebuilt from the selected state of
				// the three day-part views, so only currently selected parts are posted.
				val dayPartSetData = hashSetOf<String>()
				// All three check boxes are unchecked and the hint is hidden before the toggle, so
				// each click also resets any checked time.
				binding.apply {
					weekdaysMorningCk.isChecked = false
					weekdaysAfternoonCk.isChecked = false
					weekdaysEveningCk.isChecked = false
					defineTimeForDayTextView.isVisible = false
				}
				dayPartView.isSelected = !dayPartView.isSelected
				binding.apply {
					if (weekdaysMorningCk.isSelected) {
						dayPartSetData.add(DayTime.MORNING)
						weekdaysMorningCk.visibility = View.VISIBLE
					} else if (!weekdaysMorningCk.isSelected) {
						dayPartSetData.remove(DayTime.MORNING)
						weekdaysMorningCk.visibility = View.GONE
					}
					if (weekdaysAfternoonCk.isSelected) {
						dayPartSetData.add(DayTime.AFTERNOON)
						weekdaysAfternoonCk.visibility = View.VISIBLE
					} else if (!weekdaysAfternoonCk.isSelected) {
						dayPartSetData.remove(DayTime.AFTERNOON)
						weekdaysAfternoonCk.visibility = View.GONE
					}
					if (weekdaysEveningCk.isSelected) {
						dayPartSetData.add(DayTime.EVENING)
						weekdaysEveningCk.visibility = View.VISIBLE
					} else if (!weekdaysEveningCk.isSelected) {
						dayPartSetData.remove(DayTime.EVENING)
						weekdaysEveningCk.visibility = View.GONE
					}
				}
				// The list order follows the HashSet, not morning, afternoon, evening.
				activityDetailsViewModel.dayPartsLiveData.postValue(dayPartSetData.toList())
				hideKeyboard()
			} else {
				activityDetailsViewModel.confirmation(getString(R.string.confirmation_set_activity, ApplicationUtil.ActivityWizard))
			}
		}
	}
	
	private inner class ToDoTypeClickListener : View.OnClickListener {
		override fun onClick(view: View) {
			var date: String? = ""
			// Calendar-event views only navigate and return, leaving both date LiveData values
			// unchanged; without Google authorization the connect screen opens instead.
			if (activityDetailsViewModel.isCalendarEvent(view.id)) {
				if (PrefManager.isGoogleAuthorized) {
					val action = ActivityDetailsFragmentDirections.actionRoutineDetailsToAssignToCalendar()
					action.date = date
					safeNavigate(action)
				} else {
					safeNavigate(ActivityDetailsFragmentDirections.actionRoutineDetailsToConnectCalendar())
				}
				return
			}
			if (!activityDetailsViewModel.isRecurring) {
				when (view.id) {
					R.id.no_time_layout -> {
						date = ""
					}
					R.id.today_layout -> {
						date = getDate(System.currentTimeMillis())
					}
					R.id.tomorrow_activity_layout -> {
						date = getDate(DateUtils.addDays(Calendar.getInstance(), 1).timeInMillis)
					}
					R.id.end_wizard_layout -> {
						// With no date argument the click returns early, so neither date is
						// changed.
						date = arguments?.getString(EndWizardFragment.DATE_ARGS) ?: return
					}
				}
				// An unmatched view id keeps the initial empty string, which clears the date.
				activityDetailsViewModel.dateLiveData.value = date
			}
			// The selector date is posted even for recurring activities; the end wizard view never
			// posts one.
			when (view.id) {
				R.id.no_time_layout -> {
					toDoSelectorViewModel.dateLiveData.postValue("")
				}
				R.id.today_layout -> {
					toDoSelectorViewModel.dateLiveData.postValue(getDate(System.currentTimeMillis()))
				}
				R.id.tomorrow_activity_layout -> {
					toDoSelectorViewModel.dateLiveData.postValue(getDate(DateUtils.addDays(Calendar.getInstance(), 1).timeInMillis))
				}
				R.id.end_wizard_layout -> {
				}
			}
		}
	}
	
	private inner class RecurringTypeClickListener : View.OnClickListener {
		override fun onClick(view: View) {
			if (activityDetailsViewModel.isCalendarEvent(view.id)) {
				if (PrefManager.isGoogleAuthorized) {
					val action = ActivityDetailsFragmentDirections.actionRoutineDetailsToAssignToCalendar()
					// Unlike the to-do listener, the current date is passed to the calendar
					// screen, or an empty string when none is set.
					action.date = activityDetailsViewModel.dateLiveData.value ?: ""
					safeNavigate(action)
				} else {
					safeNavigate(ActivityDetailsFragmentDirections.actionRoutineDetailsToConnectCalendar())
				}
				return
			}
			// The when yields a Boolean: the type cache is cleared only for today, next week,
			// select date and morning; any other view leaves it untouched.
			if (when (view.id) {
					R.id.today_routine_layout -> {
						// The current date is cached before it is overwritten with today, so an
						// edit can restore it; next week does not cache it.
						activityDetailsViewModel.setDateCashedOnEdit(activityDetailsViewModel.dateLiveData.value?.let { getDate(it) })
						activityDetailsViewModel.dateLiveData.value = getDate(System.currentTimeMillis())
						true
					}
					R.id.next_routine_layout -> {
						// Next week means seven days from now in the device's default calendar.
						activityDetailsViewModel.dateLiveData.value = getDate(DateUtils.addDays(Calendar.getInstance(), 7).timeInMillis)
						true
					}
					R.id.select_Date_routine_layout -> {
						activityDetailsViewModel.setDateCashedOnEdit(activityDetailsViewModel.dateLiveData.value?.let {
							getDate(
								it
							)
						}); true
					}
					else -> {
						view.id == R.id.morning_layout
					}
				}) {
				activityDetailsViewModel.setTypeCash(null)
			}
		}
	}
	
	companion object {
		/**
		 * Request codes must stay distinct so results can be told apart.
		 */
		private const val REQUEST_ACCOUNT_PICKER = 2
		private const val REQUEST_AUTHORIZATION = 3
	}
}
