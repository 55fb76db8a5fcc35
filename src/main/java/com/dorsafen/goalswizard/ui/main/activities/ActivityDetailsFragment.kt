/*
 * Drives the screen that creates or edits one activity, either a one-time to-do or a recurring
 * routine, habit or daily routine. Activity-scoped view models are shared with the tags, units,
 * goal, sound and calendar screens it opens, so the picks made there come back through LiveData.
 * Fragment-scoped ones hold the recurrence, to-do date, reminder, colour and item counts. Each
 * init method called from onViewCreated wires one section both ways: widget listeners post into a
 * view model, and observers write values back into widgets. The Done item checks free-plan limits,
 * saves through ActivityDetailsViewModel.save, then sends analytics and navigates away.
 */
package com.dorsafen.goalswizard.ui.main.activities

import android.accounts.AccountManager
import android.app.Activity
import android.app.AlarmManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.View.GONE
import android.view.View.OnClickListener
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.CalendarView
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.core.view.children
import androidx.core.view.forEach
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import com.dorsafen.goalswizard.ApplicationUtil
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.FragmentActivityDetailsBinding
import com.dorsafen.goalswizard.databinding.SelectTimePickerContainerBinding
import com.dorsafen.goalswizard.dialogs.ImageDialogFragment
import com.dorsafen.goalswizard.extensions.addMonths
import com.dorsafen.goalswizard.extensions.collapse
import com.dorsafen.goalswizard.extensions.getDays
import com.dorsafen.goalswizard.extensions.getH
import com.dorsafen.goalswizard.extensions.getHours
import com.dorsafen.goalswizard.extensions.getM
import com.dorsafen.goalswizard.extensions.getMinutes
import com.dorsafen.goalswizard.extensions.isExpanded
import com.dorsafen.goalswizard.extensions.month
import com.dorsafen.goalswizard.extensions.toDisplayTimeString
import com.dorsafen.goalswizard.extensions.toTime
import com.dorsafen.goalswizard.manager.PrefManager
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.ui.colors.ColorPickerAdapter
import com.dorsafen.goalswizard.ui.colors.ColorsViewModel
import com.dorsafen.goalswizard.ui.main.activities.sound.SetAlertSoundViewModel
import com.dorsafen.goalswizard.ui.main.activities.stats.swgw.todo.ToDoSelectorViewModel
import com.dorsafen.goalswizard.ui.main.goals.linkedgoal.LinkedGoalViewModel
import com.dorsafen.goalswizard.ui.main.keyboardbulletnumber.KeyboardBulletNumber
import com.dorsafen.goalswizard.ui.main.more.googlecalendar.CalendarViewModel
import com.dorsafen.goalswizard.ui.main.tags.TagsViewModel
import com.dorsafen.goalswizard.ui.main.units.UnitsViewModel
import com.dorsafen.goalswizard.ui.main.utils.LimitedItemsType
import com.dorsafen.goalswizard.ui.main.utils.numberOfFreeItems
import com.dorsafen.goalswizard.ui.numberName
import com.dorsafen.goalswizard.ui.positionName
import com.dorsafen.goalswizard.ui.showDialog
import com.dorsafen.goalswizard.ui.showKeyboard
import com.dorsafen.goalswizard.utils.AnalyticsUtils
import com.dorsafen.goalswizard.utils.InternetUtils
import com.dorsafen.goalswizard.viewmodels.FilesViewModel
import com.dorsafen.goalswizard.wizard.DAL
import com.dorsafen.goalswizard.wizard.WizardException
import com.dorsafen.goalswizard.wizard.database.models.Account
import com.dorsafen.goalswizard.wizard.database.models.File
import com.dorsafen.goalswizard.wizard.database.models.Goal
import com.dorsafen.goalswizard.wizard.database.models.PriorityType
import com.dorsafen.goalswizard.wizard.database.models.Tag
import com.dorsafen.goalswizard.wizard.database.models.Task
import com.dorsafen.goalswizard.wizard.extensions.currentAccount
import com.dorsafen.goalswizard.wizard.loadImage
import com.dorsafen.goalswizard.wizard.removeTime
import com.dorsafen.goalswizard.wizardenums.ActivityDetailState
import com.google.android.material.tabs.TabLayout
import com.singular.sdk.Singular
import java.util.Calendar
import java.util.Date
import org.json.JSONObject

class ActivityDetailsFragment : BaseFragment(false) {
	/**
	 * _binding is set in onCreateView and cleared in onDestroyView. The binding getter throws
	 * through !! outside that window, so a callback that can run after the view is gone has to
	 * read _binding instead, as the image observer does.
	 */
	private var _binding: FragmentActivityDetailsBinding? = null
	private val binding get() = _binding!!
	
	/**
	 * These are scoped to the host activity, so one instance is shared with the other fragments
	 * there. The task being edited, and the choices made on the tags, units, linked goal, sound
	 * and calendar screens, therefore survive navigating to those screens and back.
	 */
	private val activityDetailsViewModel: ActivityDetailsViewModel by activityViewModels()
	private val linkedGoalViewModel: LinkedGoalViewModel by activityViewModels()
	private val tagsViewModel: TagsViewModel by activityViewModels()
	private val filesViewModel: FilesViewModel by activityViewModels()
	private val unitsViewModel: UnitsViewModel by activityViewModels()
	/**
	 * These are scoped to this fragment and die with it. Recurrence choices, the to-do date, the
	 * reminder, list counts and colour are seeded from the task in onCreate and in the init
	 * methods.
	 */
	private val recurringSelectorViewModel: RecurringSelectorViewModel by viewModels()
	private val toDoSelectorViewModel: ToDoSelectorViewModel by viewModels()
	private val activitiesViewModel: ActivitiesViewModel by viewModels()
	private val reminderViewModel: ReminderViewModel by viewModels()
	private val colorsViewModel: ColorsViewModel by viewModels()
	private val soundsViewModel: SetAlertSoundViewModel by activityViewModels()
	private val calendarViewModel: CalendarViewModel by activityViewModels()
	
	/**
	 * Created once per fragment instance and reused for every tap on the image row;
	 * showImageDialog overwrites its fileLiveData before each show.
	 */
	private val imageDialogFragment: ImageDialogFragment = ImageDialogFragment.newInstance()
	/**
	 * Index of the time-occurrence section whose picker is reopened after timesLiveData changes;
	 * the timesLiveData observer compares it with each section's tag. It is set when an occurrence
	 * time is picked or removed and stays null until then.
	 */
	private var activeOccurrenceTimeIndex: Int? = null
	
    private val onToDoTypeClick = OnClickListener { v: View ->
        val id = v.id
        when (id) {
            R.id.rb_today -> {
                toDoSelectorViewModel.setToday()
            }
            R.id.rb_tomorrow -> {
                toDoSelectorViewModel.setTomorrow()
            }
            R.id.rb_someday -> {
                toDoSelectorViewModel.setSomeday()
            }
        }
    }

    /**
     * Toggles a day part for the task after clearing any exact time, time list and repeat
     * interval. A one-time task keeps at most one part. A recurring task keeps up to its repeat
     * count: the selector's count for PerDay, else the frequency count, 1 when unset. Example:
     * count 2 and list [Morning, Afternoon]; tapping Evening drops the last entry and gives
     * [Morning, Evening]. Tapping Morning again removes it.
     */
    private val onDayPartClick = View.OnClickListener {
        //we use the live data that the observer with use to clear the selected date and time
        activityDetailsViewModel.timeLiveData.value = null
        activityDetailsViewModel.timesLiveData.value = arrayListOf()
        activityDetailsViewModel.repeatIntervalLiveData.value = 0
        checkTimeSectionVisibility()

        // Copies the stored parts into a new mutable list, empty when none are stored, so the
        // LiveData value is replaced as a whole rather than edited in place.
        val tmpList = if (activityDetailsViewModel.dayPartsLiveData.value == null)
            arrayListOf() else
            activityDetailsViewModel.dayPartsLiveData.value!!.toMutableList()

        val dayPart = (it as RadioButton)
        // The radio button's tag holds a digit string from 1 to 3 that dayPartNameWithTag turns
        // into a part name; a tag that is not a number makes parseInt throw.
        val dayPartNameString = dayPartNameWithTag(Integer.parseInt(dayPart.tag as String))
        if (tmpList.contains(dayPartNameString)) {
            tmpList.remove(dayPartNameString)
        } else {
            if (activityDetailsViewModel.isRecurring) {
                val repeatCount = if (recurringSelectorViewModel.typeLiveData.value == "PerDay") {
                    recurringSelectorViewModel.getRepeatCount()
                } else {
                    activityDetailsViewModel.frequencyRepetitionCount.value ?: 1
                }
                // Trims only when the button is now checked and the list has already reached the
                // limit, so the newest entry is replaced instead of the list growing past
                // repeatCount.
                if (dayPart.isChecked && repeatCount <= tmpList.size) {
                    tmpList.removeAt(tmpList.size - 1)
                }

            } else {
                tmpList.clear()
            }
            tmpList.add(dayPartNameString)
        }
        // Setting the whole list triggers the dayPartsLiveData observer, which re-checks the three
        // buttons through updateDayParts.
        activityDetailsViewModel.dayPartsLiveData.value = tmpList

    }
	
    /**
     * Becomes true after the user taps any daily weekday checkbox. From then on the
     * dailyRepetitionWeekDays observer keeps an empty weekday list instead of refilling it with
     * every day.
     */
    private var isCheckBoxUnchecked = false
	/**
	 * Current numbers of habits, other recurring activities and to-dos, refreshed by
	 * initModelCountObservers. checkRecurringLimitations and checkAccountStatus compare them with
	 * free-plan limits. They stay 0 until the list LiveData first delivers.
	 */
	private var habitsCount = 0
	private var todoCount = 0
	private var recurringCount = 0
	
	/**
	 * Name reported for this screen to onboarding and as previous_screen in the upgrade popup.
	 * Only the add-activity state has a name, and which string it uses depends on whether the new
	 * activity is recurring; every other state gives an empty name.
	 */
	override val screenEventName: String get() {
		return if (activityDetailsViewModel.state == ActivityDetailState.ADD_ACTIVITY) {
			getString(if (activityDetailsViewModel.isRecurring) R.string.schedule_routine else R.string.add_activity)
		} else {
			""
		}
	}
	
	/**
	 * Runs once per fragment instance, before any view exists. The observers here therefore use
	 * the fragment itself as lifecycle owner and stay registered across view recreation.
	 */
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setHasOptionsMenu(true)
		// Records this screen as an onboarding step. During onboarding with a temporary username
		// it sends one view event: one for a daily routine, one for a day-part routine, and
		// otherwise one that depends on the app flavor.
		onBoardingViewModel.addStep(screenEventName)
		if (onBoardingViewModel.isOnBoardingProcess()) {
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
		// A duplicated task's subtasks are handed over once through duplicateTaskSubTaskList,
		// which is then cleared, so a later onCreate does not overwrite subtask edits.
		if (activityDetailsViewModel.duplicateTaskSubTaskList?.isNotEmpty() == true) {
			activityDetailsViewModel.subTaskLiveData.value = activityDetailsViewModel.duplicateTaskSubTaskList
			activityDetailsViewModel.duplicateTaskSubTaskList = null
		}
		// Passes the edited task on to the reminder, to-do date, tags and files view models.
		// postValue delivers on the main thread later, so those view models see the task only
		// after this callback returns.
		activityDetailsViewModel.taskLiveData.observe(this) { task ->
			if (task != null) {
				reminderViewModel.setTask(task)
				toDoSelectorViewModel.dateLiveData.postValue(task.date)
				tagsViewModel.taskLiveData.postValue(task)
				filesViewModel.taskLiveData.postValue(task)
			}
		}
		// A new image bitmap is stored on the details view model, and the task is pushed into the
		// files data set again. That re-runs the image observer in initAddImageSection, so the
		// preview updates.
		filesViewModel.bitmapLiveData.observe(this) { bitmap ->
			activityDetailsViewModel.setBitmap(bitmap)
			filesViewModel.dataSetLiveData.value = activityDetailsViewModel.taskLiveData.value
		}
		// Seeds the fragment-scoped recurrence selector from the task's stored repeat type, count,
		// days, months and interval; with no task, the selector keeps its own defaults.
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
	
	/**
	 * Sets the toolbar title before inflating; onViewCreated wires up the root returned here.
	 */
	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		setTitle(activityDetailsViewModel.title)
		_binding = FragmentActivityDetailsBinding.inflate(inflater, container, false)
		return binding.root
	}
	
	override fun onDestroyView() {
		super.onDestroyView()
		_binding = null
	}
	
	/**
	 * The count observers are set up first, so the limit checks in the tab listener have data.
	 * initDailyRepetitionDailyCheckboxViews removes and then re-adds the same checkbox views in a
	 * new order, so listeners attached to them earlier stay attached. initTimeSection reads
	 * recurrence values that the repetition sections have already set up.
	 */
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
	
	/**
	 * Sends one view event when the screen opens: a ritual view for daily routines, a habit or
	 * routine view for recurring tasks depending on the task type, and a plain activity view
	 * otherwise. The name falls back to empty when there is no task.
	 */
	private fun startAnalytics() {
		if (activityDetailsViewModel.isDailyRoutine) {
			val json = JSONObject()
			json.put("name", activityDetailsViewModel.taskLiveData.value?.name ?: "")
			AnalyticsUtils.sendEventWithProps(AnalyticsUtils.AnalyticsEvents.ScheduleRitualView, json)
		} else if (activityDetailsViewModel.isRecurring) {
			if (activityDetailsViewModel.taskLiveData.value?.type == "Habit") {
				val json = JSONObject()
				json.put("name", activityDetailsViewModel.taskLiveData.value?.name ?: "")
				AnalyticsUtils.sendEventWithProps(AnalyticsUtils.AnalyticsEvents.ScheduleHabitView, json)
			} else {
				val json = JSONObject()
				json.put("name", activityDetailsViewModel.taskLiveData.value?.name ?: "")
				AnalyticsUtils.sendEventWithProps(AnalyticsUtils.AnalyticsEvents.ScheduleRoutineView, json)
			}
		} else {
			AnalyticsUtils.sendEvent(AnalyticsUtils.AnalyticsEvents.SetActivityView)
		}
	}
	
    /**
     * Sends the matching done event after a successful save. It carries the name, the subroutine
     * count for daily routines or the subtask count otherwise, and the image and reminder flags.
     * Counts fall back to 0. The flags are null without a task, and org.json's put drops a key
     * whose value is null.
     */
    private fun endAnalytics() {
        val name = activityDetailsViewModel.taskLiveData.value?.name ?: ""
        val subTasks = activityDetailsViewModel.taskLiveData.value?.subTasksList?.size ?: 0
        val subRoutines = activityDetailsViewModel.taskLiveData.value?.subRoutines?.size ?: 0
        val hasImage = activityDetailsViewModel.taskLiveData.value?.hasImage
        val hasReminder = activityDetailsViewModel.taskLiveData.value?.safeReminderEnabled

        if (activityDetailsViewModel.isDailyRoutine) {
            val propertiesJSON = JSONObject().apply {
                put("name", name)
                put("subroutines", subRoutines)
                put("has_image", hasImage)
                put("has_reminder", hasReminder)
            }
            AnalyticsUtils.sendEventWithProps(
                AnalyticsUtils.AnalyticsEvents.ScheduleRitualDone,
                propertiesJSON
            )
        } else if (activityDetailsViewModel.isRecurring) {
            if (activityDetailsViewModel.taskLiveData.value?.type == "Habit") {
                val propertiesJSON = JSONObject().apply {
                    put("name", name)
                    put("subtasks", subTasks)
                    put("has_image", hasImage)
                    put("has_reminder", hasReminder)
                }
                AnalyticsUtils.sendEventWithProps(
                    AnalyticsUtils.AnalyticsEvents.ScheduleHabitDone,
                    propertiesJSON
                )
            } else {
                val propertiesJSON = JSONObject().apply {
                    put("name", name)
                    put("subtasks", subTasks)
                    put("has_image", hasImage)
                    put("has_reminder", hasReminder)
                }
                AnalyticsUtils.sendEventWithProps(
                    AnalyticsUtils.AnalyticsEvents.ScheduleRoutineDone,
                    propertiesJSON
                )
            }
        } else {
            val propertiesJSON = JSONObject().apply {
                put("name", name)
                put("subtasks", subTasks)
                put("has_image", hasImage)
                put("has_reminder", hasReminder)
            }
            AnalyticsUtils.sendEventWithProps(
                AnalyticsUtils.AnalyticsEvents.SetActivityDone,
                propertiesJSON
            )
        }
    }

    /**
     * Removes this view owner's earlier observers on the list LiveData, then recounts habits,
     * recurring items and to-dos on every list change, so the free-plan checks use current
     * numbers.
     */
    private fun initModelCountObservers() {
        activitiesViewModel.todoDataSetLiveData.removeObservers(viewLifecycleOwner)
        activitiesViewModel.todoDataSetLiveData.observe(viewLifecycleOwner) {
            habitsCount = activitiesViewModel.habitsCount()
            recurringCount = activitiesViewModel.recurringCount()
            todoCount = activitiesViewModel.todoCount()
        }
    }

    /**
     * The field is filled from the view model before the watcher is added, so the initial setText
     * is not copied back. After that, every edit is stored in activityDetailsViewModel.name.
     */
    private fun initName() {
        binding.etName.hint = activityDetailsViewModel.nameHint
        binding.etName.setText(activityDetailsViewModel.name)
        binding.etName.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                activityDetailsViewModel.name = s?.toString()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }

    /**
     * Same one-way pattern as initName, for the note. Focus changes are also passed, with the note
     * field, to KeyboardBulletNumber.initBulletNumber.
     */
    private fun initNote() {
        binding.etNote.setText(activityDetailsViewModel.note)
        binding.etNote.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                activityDetailsViewModel.note = s?.toString()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        binding.etNote.setOnFocusChangeListener { _, hasFocus ->
            KeyboardBulletNumber.initBulletNumber(binding.etNote, hasFocus)
        }
    }

    /**
     * The subtask row opens the sub-routine editor for daily routines and the subtask editor
     * otherwise. Its look reflects the list at the time this runs. With items, it shows a count
     * label and an arrow on the focused background. With an empty or null list, it shows the plus
     * icon, hides the label and uses the unfocused background.
     */
    private fun initSubTasks() {
        binding.tvLabelSubTasks.text = activityDetailsViewModel.subtaskHint

        val dailyRoutine = activityDetailsViewModel.isDailyRoutine

        binding.containerSubTasks.setOnClickListener {
            if (dailyRoutine) {
                navigateToFragment(
                    R.id.activityDetailsFragment,
                    R.id.action_activityDetailsFragment_to_subRoutineDetailFragment
                )
            } else {
                navigateToFragment(
                    R.id.activityDetailsFragment,
                    R.id.action_activityDetailsFragment_to_subTaskDetailFragment
                )
            }
        }
        if (dailyRoutine) {
            val subRoutines = activityDetailsViewModel.subRoutinesLiveData.value
            if (!subRoutines.isNullOrEmpty()) {
                binding.containerSubTasks.setBackgroundResource(R.drawable.edit_text_x_background_focused)
                binding.ivSubTasks.setImageResource(R.drawable.ic_arrow_right)

                binding.tvSubTasksName.visibility = View.VISIBLE
                binding.tvSubTasksName.text = getString(
                    R.string.size_sub_routines,
                    subRoutines.size.toString()
                )

            } else {
                binding.ivSubTasks.setImageResource(R.drawable.ic_plus_small)
                binding.tvSubTasksName.visibility = View.GONE
                binding.containerSubTasks.setBackgroundResource(R.drawable.edit_text_x_background_non_focused)
            }
        } else {
            val subTasks = activityDetailsViewModel.subTaskLiveData.value
            if (!subTasks.isNullOrEmpty()) {
                binding.containerSubTasks.setBackgroundResource(R.drawable.edit_text_x_background_focused)
                binding.ivSubTasks.setImageResource(R.drawable.ic_arrow_right)

                binding.tvSubTasksName.visibility = View.VISIBLE
                binding.tvSubTasksName.text =
                    getString(R.string.size_sub_task, subTasks.size.toString())

            } else {
                binding.ivSubTasks.setImageResource(R.drawable.ic_plus_small)
                binding.tvSubTasksName.visibility = View.GONE
                binding.containerSubTasks.setBackgroundResource(R.drawable.edit_text_x_background_non_focused)
            }
        }
    }

    /**
     * A stored target of 0 or null shows as an empty field rather than 0.0. Other values use
     * Double.toString, so 5 shows as 5.0.
     */
    private fun initTarget() {
        updateTargetName(false)
        val target = activityDetailsViewModel.numericalTarget ?: 0.0
        val targetString =
            if (target == 0.0) {
                ""
            } else {
                target.toString()
            }
        binding.etTarget.setText(targetString)

        setTargetVisibility()

        // Switching between one-time and recurring changes which target and duration controls
        // apply, so both are recomputed whenever setRecurring fires.
        activityDetailsViewModel.setRecurring.observe(viewLifecycleOwner) {
            setDurationDaysVisibility()
            setTargetVisibility()
        }

        // A unit chosen on the units screen arrives here, and the target row is redrawn with its
        // edit container open.
        activityDetailsViewModel.setUnit.observe(viewLifecycleOwner) {
            updateTargetName(true)
        }

        // Tapping the row toggles the inline editor. Closing it redraws the summary, and drops the
        // focused background when neither a target nor a unit is set. Opening it shows the field,
        // raises the keyboard and marks the row as focused.
        binding.containerTarget.setOnClickListener {
            val isEditeableContainerVisible = binding.targetEditTextContainer.visibility == VISIBLE
            if (isEditeableContainerVisible) {
                updateTargetName(false)
                if (getTargetString(false).isEmpty()) {
                    binding.containerTarget.setBackgroundResource(R.drawable.edit_text_x_background_non_focused)
                }
            } else {
                binding.ivTarget.visibility = View.GONE
                binding.tvTargetName.visibility = VISIBLE
                binding.targetEditTextContainer.visibility = VISIBLE
                showKeyboard(requireContext(), binding.etTarget)
                binding.containerTarget.setBackgroundResource(R.drawable.edit_text_x_background_focused)
            }
        }

        // Hands the task's current unit to the shared units view model and navigates with a
        // selectedUnitName argument of fromActivity.
        binding.btnTargetSetUnit.setOnClickListener {
            unitsViewModel.selectedUnitLiveData.value =
                activityDetailsViewModel.taskLiveData.value?.unitObject
            navigateToFragment(
                R.id.activityDetailsFragment,
                R.id.action_activityDetailsFragment_to_unitsFragment,
                bundleOf("selectedUnitName" to "fromActivity")
            )
        }

        // When the field loses focus, the summary is rebuilt with visibleContainer true, so an
        // unset target with no unit shows the done string.
        binding.etTarget.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                binding.tvTargetName.text = getTargetString()
            }
        }

        // Parses each edit into numericalTarget. An empty field or a lone dot counts as 0.0, so
        // typing a decimal point first does not fail. Other unparsable text such as 1.2.3 throws;
        // the field is then cleared, which runs this watcher again with an empty string and stores
        // 0.0.
        binding.etTarget.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                try {
                    val targetDouble =
                        if (s.toString().isEmpty() || s.toString() == ".") 0.0 else s.toString()
                            .toDouble()
                    activityDetailsViewModel.numericalTarget = targetDouble
                } catch (e: Exception) {
                    binding.etTarget.setText("")
                    e.printStackTrace()
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }

    /**
     * visibleContainer chooses which empty form getTargetString uses. With true, an unset target
     * yields the done string and the label shows. With false, it yields an empty string, so the
     * placeholder icon shows and the label hides. The unit button shows the unit name, or the
     * set-unit text when there is none.
     */
    private fun updateTargetName(visibleContainer: Boolean) {
        binding.tvTargetName.text = getTargetString()

        binding.ivTarget.visibility = if (getTargetString(visibleContainer).isEmpty()) {
            VISIBLE
        } else {
            View.GONE
        }

        binding.tvTargetName.visibility =
            if (getTargetString(visibleContainer).isEmpty()) GONE else VISIBLE

        binding.targetEditTextContainer.visibility = if (visibleContainer) VISIBLE else GONE

        val unitName = activityDetailsViewModel.unitName
        if (unitName.isEmpty()) {
            binding.btnTargetSetUnit.text = getString(R.string.set_unit)
        } else {
            binding.btnTargetSetUnit.text = unitName
        }
    }

    /**
     * Only recurring tasks that are not daily routines, in the SuccessWizard or GoalsWizard
     * flavors, show the target row. One-time tasks and daily routines always hide it.
     */
    private fun setTargetVisibility() {
        binding.containerTarget.visibility =
            if ((ApplicationUtil.isSuccessWizard() || ApplicationUtil.isGoalsWizard()) && !activityDetailsViewModel.isDailyRoutine) {
                if (activityDetailsViewModel.isRecurring) {
                    VISIBLE
                } else {
                    GONE
                }
            } else {
                GONE
            }
    }

    // Targets above 10 are shown without the fractional part.
    private fun getTargetString(visibleContainer: Boolean = true): String {
        // Worked values: target 12.7 with unit km gives 12 km, cut down by toInt rather than
        // rounded. 7.5 with km stays 7.5 km. 10.0 with no unit gives 10.0 followed by a space.
        // Only a target of 0 with an empty unit name takes the first branch.
        val target = activityDetailsViewModel.numericalTarget ?: 0.0
        val unitName = activityDetailsViewModel.unitName
        return if (target == 0.0 && unitName.isEmpty()) {
            if (visibleContainer) requireContext().getString(R.string.done) else ""
        } else {
            "${if (target > 10) target.toInt().toString() else target} $unitName"
        }
    }
	
    /**
     * Tab 0 is one-time mode and tab 1 is recurring mode. Daily routines hide the tabs and keep
     * whichever tab the initial selection below sets.
     */
    private fun initRepetition() {
        binding.containerRepetition.root = binding.contentRoot
        // closeAllSection first closes the time and frequency sections, then this section's
        // transition runs.
        binding.containerRepetition.setOnHeaderClickListener {
            closeAllSection(binding.containerRepetition)
            binding.containerRepetition.collapseWithTransition(true)
        }

        if (activityDetailsViewModel.isDailyRoutine) {
            binding.tabLayout.visibility = View.GONE
        }

        // Tab 0 hides the recurring controls and the date range, shows calendar sync and clears
        // isRecurring. Tab 1 is gated by checkRecurringLimitations; when that refuses, tab 0 is
        // selected again, which runs the tab 0 branch and puts the screen back in one-time mode.
        binding.tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                when (tab.position) {
                    0 -> {
                        initToDoSection()
                        binding.inOneTime.root.visibility = View.VISIBLE
                        binding.inRecurring.root.visibility = View.GONE
                        binding.containerFrequency.visibility = View.GONE
                        binding.containerRepetitionInterval.visibility = View.GONE
                        activityDetailsViewModel.isRecurring = false
                        setTargetVisibility()
                        setDurationDaysVisibility()
                        binding.containerStartDate.visibility = View.GONE
                        binding.containerEndDate.visibility = View.GONE
                        binding.containerGoogleCalendar.visibility = View.VISIBLE
                    }
                    1 -> if (checkRecurringLimitations()) {
                        initRecurringSection()
                        binding.inOneTime.root.visibility = View.GONE
                        binding.inRecurring.root.visibility = View.VISIBLE
                        activityDetailsViewModel.isRecurring = true
                        setTargetVisibility()
                        setDurationDaysVisibility()
                    } else {
                        val tab2 = binding.tabLayout.getTabAt(0)
                        tab2?.select()
                    }
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
            }
        })

        // Brings the tabs in line with the stored mode. The section is set up directly here.
        // Selecting a different tab also fires the listener above, which repeats the setup and the
        // limit check. When the right tab is already selected, the listener does not fire.
        if (activityDetailsViewModel.isRecurring) {
            initRecurringSection()
            if (binding.tabLayout.selectedTabPosition != 1) {
                val tab = binding.tabLayout.getTabAt(1)
                tab?.select()
            }
        } else {
            initToDoSection()
            if (binding.tabLayout.selectedTabPosition != 0) {
                val tab = binding.tabLayout.getTabAt(0)
                tab?.select()
            }
        }
    }
    
    /**
     * Returns false and shows the upgrade dialog when a free-plan user would add another recurring
     * item past the limit. Only new tasks, or tasks that are not yet recurring, are checked;
     * habits count against habitsCount and others against recurringCount. Example: free plan,
     * recurringCount 3 and a new routine give 3 >= 3, so false. A missing task, a paid plan or an
     * existing recurring task returns true.
     */
    private fun checkRecurringLimitations(): Boolean {
        activityDetailsViewModel.taskLiveData.value?.apply {
            if (objectId == 0L || !isRecurring) {
                val currentAccount = Account.currentAccount()
                // The plan comes from the current account, and from the account manager's
                // authorized plan when there is no account.
                val subscriptionPlan = currentAccount?.plan ?: DAL.instance.accountManager.authorizedPlan
                if (subscriptionPlan == Account.Plan.Free) {
                    val count =  if (type == "Habit") {
                        habitsCount
                    } else {
                        recurringCount
                    }
                    // Free plan allows at most 3 recurring activities of each kind
                    if (count >= 3) {
                        val appName = ApplicationUtil.string.advancedOrPremium()
                        val text = getString(R.string.recurring_add_limited_message,
                            3.toString(), appName)
                        openDialog(appName, text)
                        return false
                    }
                }
            }
        }
        
        return true
    }

    /**
     * Sets up the one-time date picker. The calendar starts on the preferred first weekday, and
     * the section header shows the selector's date label.
     */
    private fun initToDoSection() {
        binding.tvWarningText.visibility = View.GONE
        binding.containerRepetition.setHeaderLabel1Text(getString(R.string.date_repetition))
        binding.inOneTime.calendarView.firstDayOfWeek = PrefManager.firstDayOfTheWeek
        toDoSelectorViewModel.dateLabelLiveData.observe(viewLifecycleOwner
        ) { charSequence: CharSequence? ->
            binding.containerRepetition.setHeaderLabel2Text(
                charSequence
            )
        }
        // Copies the chosen date into the reminder and details view models; a null date clears
        // both. Otherwise the calendar is moved only when its day, with the time removed, differs
        // from the date. A radio button is checked only when a different one is checked, so
        // repeated deliveries cause no redundant widget updates.
        toDoSelectorViewModel.dateLiveData.observe(viewLifecycleOwner) { date: Date? ->
            var calendarDate: Date? = null
            if (date == null) {
                reminderViewModel.setTaskDate(null)
                activityDetailsViewModel.setTaskDate(null)
            }
            if (date != null) {
                val dateTime = date.time
                calendarDate = removeTime(Date(binding.inOneTime.calendarView.date))
                val calendarDateTime = calendarDate?.time
                reminderViewModel.setTaskDate(date)
                activityDetailsViewModel.setTaskDate(date)
                if (calendarDateTime == null || calendarDateTime != dateTime) {
                    binding.inOneTime.calendarView.date = date.time
                }
                val radioButtonId =
                    if (toDoSelectorViewModel.isToday()) R.id.rb_today else if (toDoSelectorViewModel.isTomorrow()) R.id.rb_tomorrow else R.id.rb_someday
                if (binding.inOneTime.rgDays.checkedRadioButtonId != radioButtonId) {
                    binding.inOneTime.rgDays.check(radioButtonId)
                }
            }
        }
        binding.inOneTime.rbToday.setOnClickListener(onToDoTypeClick)
        binding.inOneTime.rbTomorrow.setOnClickListener(onToDoTypeClick)
        binding.inOneTime.rbSomeday.setOnClickListener(onToDoTypeClick)

        // The minimum date is applied only from API 23 and blocks picking days more than one month
        // back.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val date = Date().addMonths(-1).time
            binding.inOneTime.calendarView.minDate = date
        }
        // A tapped day goes to the selector as year, zero-based month and day; the selector's
        // dateLiveData then drives the observer above.
        binding.inOneTime.calendarView.setOnDateChangeListener { _: CalendarView, year: Int, month: Int, dayOfMonth: Int ->
            toDoSelectorViewModel.setDate(
                year,
                month,
                dayOfMonth
            )
        }
    }

    /**
     * Sets up recurring mode. The typeLiveData observer below is where the stored type string is
     * mapped to radio buttons and section visibility, and each sub-section init method wires its
     * own pickers.
     */
    private fun initRecurringSection() {
        binding.containerRepetition.setHeaderLabel1Text(getString(R.string.repetition))
        // Type strings map to buttons: PerDay to daily, PerWeek to weekly, Monthly, PeriodDays to
        // periodic, and Yearly. Weekly and Weekly_Specific both check the specific-days button and
        // choose its every-week or specific-week option. Frequency is hidden for PerDay and shown
        // for the other types. Daily routines hide it anyway, along with the daily repetition row.
        // Any of these types shows the start and end dates.
        recurringSelectorViewModel.typeLiveData.observe(viewLifecycleOwner) { type: String? ->
            binding.inRecurring.rbDaily.isChecked =
                type == "PerDay"
            binding.inRecurring.rbWeekly.isChecked =
                type == "PerWeek"
            binding.inRecurring.rbMonthly.isChecked =
                type == "Monthly"
            binding.inRecurring.rbPeriodic.isChecked =
                type == "PeriodDays"
            binding.inRecurring.rbYearly.isChecked =
                type == "Yearly"
            binding.inRecurring.rbSpecificDays.isChecked =
                type == "Weekly" || type == "Weekly_Specific"
            binding.inRecurring.inRecurringSpecificDays.rbSpecificEveryWeek.isChecked =
                type == "Weekly"
            binding.inRecurring.inRecurringSpecificDays.rbSpecificSpecificWeek.isChecked =
                type == "Weekly_Specific"
            if (binding.inRecurring.rbDaily.isChecked) {
                binding.containerFrequency.visibility = View.GONE
            } else if (binding.inRecurring.rbWeekly.isChecked
                || binding.inRecurring.rbMonthly.isChecked
                || binding.inRecurring.rbPeriodic.isChecked
                || binding.inRecurring.rbSpecificDays.isChecked
                || binding.inRecurring.rbYearly.isChecked) {
                binding.containerFrequency.visibility = View.VISIBLE
            }

            if (activityDetailsViewModel.isDailyRoutine) {
                binding.containerFrequency.visibility = View.GONE
                binding.inRecurring.inRecurringDaily.containerDailyRepetition.visibility =
                    View.GONE
            }
            if (binding.inRecurring.rbDaily.isChecked
                || binding.inRecurring.rbWeekly.isChecked
                || binding.inRecurring.rbMonthly.isChecked
                || binding.inRecurring.rbPeriodic.isChecked
                || binding.inRecurring.rbSpecificDays.isChecked
                || binding.inRecurring.rbYearly.isChecked) {
                binding.containerStartDate.visibility = View.VISIBLE
                binding.containerEndDate.visibility = View.VISIBLE
            }
            // The interval section applies only to Weekly_Specific and Yearly. PerWeek hides
            // calendar sync and shows the warning text instead. Only the sub-panel of the checked
            // type is visible.
            val visible = binding.inRecurring.inRecurringSpecificDays.rbSpecificSpecificWeek.isChecked
                        || binding.inRecurring.rbYearly.isChecked
            binding.containerRepetitionInterval.visibility =
                if (visible) View.VISIBLE else View.GONE
            binding.containerGoogleCalendar.visibility =
                if (binding.inRecurring.rbWeekly.isChecked) View.GONE else View.VISIBLE
            binding.tvWarningText.visibility =
                if (binding.inRecurring.rbWeekly.isChecked) View.VISIBLE else View.GONE

            binding.inRecurring.inRecurringDaily.root.visibility =
                if (binding.inRecurring.rbDaily.isChecked) View.VISIBLE else View.GONE
            binding.inRecurring.inRecurringWeekly.root.visibility =
                if (binding.inRecurring.rbWeekly.isChecked) View.VISIBLE else View.GONE
            binding.inRecurring.inRecurringMonthly.root.visibility =
                if (binding.inRecurring.rbMonthly.isChecked) View.VISIBLE else View.GONE
            binding.inRecurring.inRecurringPeriodic.root.visibility =
                if (binding.inRecurring.rbPeriodic.isChecked) View.VISIBLE else View.GONE
            binding.inRecurring.inRecurringSpecificDays.root.visibility =
                if (binding.inRecurring.rbSpecificDays.isChecked) View.VISIBLE else View.GONE
            binding.inRecurring.inRecurringYearly.root.visibility =
                if (binding.inRecurring.rbYearly.isChecked) View.VISIBLE else View.GONE

            // The every-N-weeks picker shows for Weekly, and the week pickers show for
            // Weekly_Specific. A week-type picker value above 1 makes the weekday row transparent
            // with alpha 0 rather than GONE, so the row keeps its space. Example: the second
            // picker at 2 gives alpha 0, and at 1 gives alpha 1.
            binding.inRecurring.inRecurringSpecificDays.npSpecificDaysRepetition.visibility =
                if (binding.inRecurring.inRecurringSpecificDays.rbSpecificEveryWeek.isChecked) View.VISIBLE else View.GONE
            binding.inRecurring.inRecurringSpecificDays.containerWeekDays.alpha =
                if (binding.inRecurring.inRecurringSpecificDays.rbSpecificSpecificWeek.isChecked && binding.inRecurring.inRecurringSpecificDays.npSpecificWeekContainer.npSpecificDaysRepetitionSpecificWeekSecond.value > 1) 0f else 1f
            binding.inRecurring.inRecurringSpecificDays.npSpecificWeekContainer.root.visibility =
                if (binding.inRecurring.inRecurringSpecificDays.rbSpecificSpecificWeek.isChecked) View.VISIBLE else View.GONE
            binding.inRecurring.inRecurringYearly.containerYearlyWeekday.alpha =
                if (binding.inRecurring.rbYearly.isChecked && binding.inRecurring.inRecurringYearly.npSpecificYearContainer.npSpecificDaysRepetitionSpecificWeekSecond.value > 1) 0f else 1f
        }
        recurringSelectorViewModel.repetitionLabelLiveData.observe(
            viewLifecycleOwner
        ) { charSequence: CharSequence? ->
            binding.containerRepetition.setHeaderLabel2Text(
                charSequence
            )
        }
        // Every type button shares onRecurringTypeClick, so each click updates the selector's type
        // and resets the chosen times.
        binding.inRecurring.rbDaily.setOnClickListener(::onRecurringTypeClick)
        binding.inRecurring.rbWeekly.setOnClickListener(::onRecurringTypeClick)
        binding.inRecurring.rbMonthly.setOnClickListener(::onRecurringTypeClick)
        binding.inRecurring.rbPeriodic.setOnClickListener(::onRecurringTypeClick)
        binding.inRecurring.rbSpecificDays.setOnClickListener(::onRecurringTypeClick)
        binding.inRecurring.inRecurringSpecificDays.rbSpecificEveryWeek.setOnClickListener(
            ::onRecurringTypeClick
        )
        binding.inRecurring.inRecurringSpecificDays.rbSpecificSpecificWeek.setOnClickListener(
            ::onRecurringTypeClick
        )
        binding.inRecurring.rbYearly.setOnClickListener(::onRecurringTypeClick)
        initRecurringDailyRepetitionSection()
        initRecurringWeeklyRepetitionSection()
        initRecurringMonthlyRepetitionSection()
        initRecurringSpecificDaysRepetitionSection()
        initRecurringPeriodicRepetitionSection()
        initRecurringYearlyRepetitionSection()
    }
	
    private fun applyRepetitionHeaderLabel(label: CharSequence?) {

        binding.containerRepetition.setHeaderLabel2Text(label)
    }

    /**
     * Maps a type button to the selector. The specific-days button and its every-week option both
     * set the plain specific-days type. Times are reset after any type change because the number
     * of time occurrences is taken from a different count for PerDay than for the other types.
     */
    private fun onRecurringTypeClick(v: View) {
        when (v.id) {
            R.id.rb_daily ->
                recurringSelectorViewModel.setDaily()
            R.id.rb_weekly ->
                recurringSelectorViewModel.setWeekly()
            R.id.rb_monthly ->
                recurringSelectorViewModel.setMonthly()
            R.id.rb_specific_specific_week ->
                recurringSelectorViewModel.setSpecificWeek()
            R.id.rb_specific_days,
            R.id.rb_specific_every_week ->
                recurringSelectorViewModel.setSpecificDays()
            R.id.rb_periodic ->
                recurringSelectorViewModel.setPeriodic()
            R.id.rb_yearly ->
                recurringSelectorViewModel.setYearly()
        }
        activityDetailsViewModel.resetTimes()
    }

    /**
     * Keeps the daily weekday checkboxes and the per-day count in step with the selector. A
     * non-empty list checks each listed tag; boxes not in the list are left as they are.
     */
    private fun initRecurringDailyRepetitionSection() {

        recurringSelectorViewModel.dailyRepetitionWeekDays.observe(viewLifecycleOwner) {
            if (it.isNullOrEmpty()) {
                // No day selected and the user has not unchecked any: select every day
                if (!isCheckBoxUnchecked) {
                    val data = mutableListOf<Int>()
                    binding.inRecurring.inRecurringDaily.containerDaily.forEach { view ->
                        (view as? CheckBox)?.isChecked = true
                        data.add(
                            view.tag.toString().toInt()
                        )
                    }
                    // The all-days list is posted back, so the observer runs again with a
                    // non-empty list and only checks boxes.
                    recurringSelectorViewModel.dailyRepetitionWeekDays.postValue(data)
                }
            } else {
                it.forEach { checkBoxTag ->
                    binding.inRecurring.inRecurringDaily.containerDaily.findViewWithTag<CheckBox>(
                        checkBoxTag.toString()
                    )?.isChecked = true
                }
            }
        }

        // Repetitions per day run from 1 to 12 without wrapping. Changes go to
        // dailyRepetitionCount, and the observer writes a value back only when the picker shows a
        // different one.
        binding.inRecurring.inRecurringDaily.npDailyRepetition.apply {
            wrapSelectorWheel = false
            minValue = 1
            maxValue = 12
        }
        binding.inRecurring.inRecurringDaily.npDailyRepetition.setOnValueChangedListener { _, _, newValue ->
            recurringSelectorViewModel.dailyRepetitionCount.postValue(newValue)
        }
        recurringSelectorViewModel.dailyRepetitionCount.observe(viewLifecycleOwner) { it ->
            if (binding.inRecurring.inRecurringDaily.npDailyRepetition.value != it) {
                binding.inRecurring.inRecurringDaily.npDailyRepetition.value = it
            }
        }

        // Collects the tags of every checked weekday box in layout order; each tag is a day number
        // stored as text. An empty result is posted as it is.
        val onDailyClick = View.OnClickListener {
            val data = mutableListOf<Int>()
            binding.inRecurring.inRecurringDaily.containerDaily.forEach { view ->
                if ((view as CheckBox).isChecked) {
                    data.add(view.tag.toString().toInt())
                }
            }
            isCheckBoxUnchecked = true
            recurringSelectorViewModel.dailyRepetitionWeekDays.postValue(data)
        }
        binding.inRecurring.inRecurringDaily.containerDaily.forEach {
            it.setOnClickListener(onDailyClick)
        }

        recurringSelectorViewModel.dailyRepetitionLabel.observe(viewLifecycleOwner) {
            binding.inRecurring.inRecurringDaily.tvLabelDailyRepetition.text = it
        }
    }

    /**
     * Reorders the seven daily checkboxes to start on the preferred first weekday. A value of 1
     * keeps the inflated order and returns. 7 moves the last box to the front, and 2 moves the
     * first box to the end. Tags are not changed, so the stored day numbers do not depend on the
     * display order.
     */
    private fun initDailyRepetitionDailyCheckboxViews() {
        if (PrefManager.getFirstDayOfTheWeek() == 1) {
            return
        }

        val checkboxViews = mutableListOf<View>()
        checkboxViews.addAll(binding.inRecurring.inRecurringDaily.containerDaily.children)
        binding.inRecurring.inRecurringDaily.containerDaily.removeAllViews()

        if (PrefManager.getFirstDayOfTheWeek() == 7) {
            //sat, sun, mon, tue, wed, thr, fri
            binding.inRecurring.inRecurringDaily.containerDaily.addView(checkboxViews[6])
            binding.inRecurring.inRecurringDaily.containerDaily.addView(checkboxViews[0])
            binding.inRecurring.inRecurringDaily.containerDaily.addView(checkboxViews[1])
            binding.inRecurring.inRecurringDaily.containerDaily.addView(checkboxViews[2])
            binding.inRecurring.inRecurringDaily.containerDaily.addView(checkboxViews[3])
            binding.inRecurring.inRecurringDaily.containerDaily.addView(checkboxViews[4])
            binding.inRecurring.inRecurringDaily.containerDaily.addView(checkboxViews[5])
        } else if (PrefManager.getFirstDayOfTheWeek() == 2) {
            //mon,	tue, wed, thr, fri, sat, sun
            binding.inRecurring.inRecurringDaily.containerDaily.addView(checkboxViews[1])
            binding.inRecurring.inRecurringDaily.containerDaily.addView(checkboxViews[2])
            binding.inRecurring.inRecurringDaily.containerDaily.addView(checkboxViews[3])
            binding.inRecurring.inRecurringDaily.containerDaily.addView(checkboxViews[4])
            binding.inRecurring.inRecurringDaily.containerDaily.addView(checkboxViews[5])
            binding.inRecurring.inRecurringDaily.containerDaily.addView(checkboxViews[6])
            binding.inRecurring.inRecurringDaily.containerDaily.addView(checkboxViews[0])
        }
    }

    /**
     * The per-week count picker feeds weeklyRepetitionCount; the second picker sets the shared
     * repetitionIntervalLiveData.
     */
    private fun initRecurringWeeklyRepetitionSection() {
        binding.inRecurring.inRecurringWeekly.npWeeklyRepetition.apply {
            wrapSelectorWheel = false
            minValue = 1
            maxValue = 7     // How many times in a week
        }

        binding.inRecurring.inRecurringWeekly.npWeeklyRepetition.setOnValueChangedListener { _, _, newValue ->
            recurringSelectorViewModel.weeklyRepetitionCount.postValue(newValue)
        }
        recurringSelectorViewModel.weeklyRepetitionCount.observe(viewLifecycleOwner) { it ->
            if (binding.inRecurring.inRecurringWeekly.npWeeklyRepetition.value != it) {
                binding.inRecurring.inRecurringWeekly.npWeeklyRepetition.value = it
            }
        }

        recurringSelectorViewModel.weeklyRepetitionLabel.observe(viewLifecycleOwner) {
            binding.inRecurring.inRecurringWeekly.tvLabelWeeklyRepetition.text = it
        }

        binding.inRecurring.inRecurringWeekly.npPerWeekRepetition.apply {
            wrapSelectorWheel = false
            minValue = 1
            maxValue = 4     // Repetition interval in weeks
        }
        binding.inRecurring.inRecurringWeekly.npPerWeekRepetition.setOnValueChangedListener { _, _, newValue ->
            recurringSelectorViewModel.repetitionIntervalLiveData.postValue(newValue)
        }
        // repetitionIntervalLiveData is also driven by the interval section's picker, which runs
        // from 1 to 12, so this picker follows it only while the type is PerWeek.
        recurringSelectorViewModel.repetitionIntervalLiveData.observe(viewLifecycleOwner) { it ->
            if (recurringSelectorViewModel.typeLiveData.value == "PerWeek") {
                if (binding.inRecurring.inRecurringWeekly.npPerWeekRepetition.value != it) {
                    binding.inRecurring.inRecurringWeekly.npPerWeekRepetition.value = it
                }
            }
        }

        recurringSelectorViewModel.weeklyRepetitionIntervalLabel.observe(viewLifecycleOwner) {
            binding.inRecurring.inRecurringWeekly.tvLabelPerWeekRepetition.text = it
        }
    }

    /**
     * Month-day checkboxes sit in rows of LinearLayouts, and each tag is a day number as text. Any
     * click rebuilds the full list of checked days from all rows.
     */
    private fun initRecurringMonthlyRepetitionSection() {
        val onMonthDayClick = View.OnClickListener { clickedView ->
            val data = mutableListOf<Int>()
            binding.inRecurring.inRecurringMonthly.containerMonthDaySelector.forEach {
                it as LinearLayout
                it.forEach { view ->
                    if (view is CheckBox) {
                        if (view.isChecked) {
                            data.add(view.tag.toString().toInt())
                        }
                    }
                }
            }

            // At least one day must stay selected
            if (data.isEmpty()) {
                if (clickedView is CheckBox) {
                    clickedView.isChecked = true
                    data.add(clickedView.tag.toString().toInt())
                }
            }
            // Example: with days 5 and 20 checked, unticking 20 posts [5]. Unticking 5 as well
            // re-checks it, and [5] is posted again.
            recurringSelectorViewModel.monthlyRepetitionDay.postValue(data)
        }

        binding.inRecurring.inRecurringMonthly.containerMonthDaySelector.forEach {
            it as LinearLayout
            it.forEach { view ->
                if (view is CheckBox) {
                    view.setOnClickListener(onMonthDayClick)
                }
            }
        }

        // Applies the selector's list by clearing every box first and then checking each listed
        // day, so days dropped elsewhere also clear here.
        recurringSelectorViewModel.monthlyRepetitionDay.observe(viewLifecycleOwner) {
            binding.inRecurring.inRecurringMonthly.containerMonthDaySelector.forEach {
                it as LinearLayout
                it.forEach { view ->
                    if (view is CheckBox) {
                        view.isChecked = false //uncheck all
                    }
                }
            }
            it.forEach {
                binding.inRecurring.inRecurringMonthly.containerMonthDaySelector.findViewWithTag<CheckBox>(
                    it.toString()
                )?.isChecked = true
            }
        }

        // Month interval for the monthly type, from 1 to 12, synced both ways like the other
        // pickers.
        binding.inRecurring.inRecurringMonthly.npMonthlyRepetitionMonth.apply {
            wrapSelectorWheel = false
            minValue = 1
            maxValue = 12
        }
        binding.inRecurring.inRecurringMonthly.npMonthlyRepetitionMonth.setOnValueChangedListener { _, _, newValue ->
            recurringSelectorViewModel.monthlyRepetitionMonth.postValue(
                newValue
            )
        }
        recurringSelectorViewModel.monthlyRepetitionMonth.observe(viewLifecycleOwner) { it ->
            if (binding.inRecurring.inRecurringMonthly.npMonthlyRepetitionMonth.value != it) {
                binding.inRecurring.inRecurringMonthly.npMonthlyRepetitionMonth.value = it
            }
        }

        recurringSelectorViewModel.monthlyRepetitionLabel.observe(viewLifecycleOwner) {
            binding.inRecurring.inRecurringMonthly.tvLabelDayOfTheMonth.text = it
        }
    }
	
    private fun checkMonthlyRepetitionDays(values: List<Number>) {
        values.forEach { day ->
            binding.inRecurring.inRecurringMonthly.containerMonthDaySelector.forEach { week ->
                (week as LinearLayout).findViewWithTag<CheckBox>(day.toInt().toString())?.isChecked = true
            }
        }
    }

    private fun postMonthlyRepetitionMonth(numberPicker: NumberPicker, oldValue: Int, newValue: Int) {
        recurringSelectorViewModel.monthlyRepetitionMonth.postValue(newValue)
    }

    private fun updateMonthlyRepetitionMonthPicker(value: Int?) {
        if (binding.inRecurring.inRecurringMonthly.npMonthlyRepetitionMonth.value == value) return
        binding.inRecurring.inRecurringMonthly.npMonthlyRepetitionMonth.value = value!!
    }
    private fun updateMonthlyRepetitionLabel(label: CharSequence?) {
        binding.inRecurring.inRecurringMonthly.tvLabelMonthlyRepetitionMonth.text = label
    }

// Specific days
    private fun initRecurringSpecificDaysRepetitionSection() {
// A non-empty list checks those weekday boxes; an empty or null list unchecks every box.
recurringSelectorViewModel.specificDaysRepetitionWeekDays.observe(viewLifecycleOwner, {
            if (!it.isNullOrEmpty()) {
                it.forEach { day ->
                    binding.inRecurring.inRecurringSpecificDays.containerWeekDays.findViewWithTag<CheckBox>(day.toString())?.isChecked = true
                }
            } else binding.inRecurring.inRecurringSpecificDays.containerWeekDays.forEach { (it as? CheckBox)?.isChecked = false }
        })

// Rebuilds the specific-days list from every checked weekday box. Unlike the monthly grid, it may
// post an empty list.
val onWeekDayClick = View.OnClickListener { view ->
            val selectedDays = ArrayList<Int>()
            binding.inRecurring.inRecurringSpecificDays.containerWeekDays.forEach { val button = it as CheckBox; if (button.isChecked) selectedDays.add(button.tag.toString().toInt()) }
            recurringSelectorViewModel.specificDaysRepetitionWeekDays.postValue(selectedDays)
        }
binding.inRecurring.inRecurringSpecificDays.containerWeekDays.forEach { it.setOnClickListener(onWeekDayClick) }

// Every-N-weeks picker from 1 to 4. Its labels are built from the every string, the number, and
// the weeks string, or the week string when the value is 1. Example: 3 shows the every string, 3,
// then the weeks string.
binding.inRecurring.inRecurringSpecificDays.npSpecificDaysRepetition.wrapSelectorWheel = false
binding.inRecurring.inRecurringSpecificDays.npSpecificDaysRepetition.minValue = 1
binding.inRecurring.inRecurringSpecificDays.npSpecificDaysRepetition.maxValue = 4
binding.inRecurring.inRecurringSpecificDays.npSpecificDaysRepetition.setFormatter { value ->
            "${getString(R.string.every)} $value ${if (value > 1) getString(R.string.weeks) else getString(R.string.week)}"
        }
// Input filters are removed from the picker's inner EditText. With no displayed values set,
// NumberPicker's own filter accepts only digits, and it would strip the formatted words from the
// shown text.
binding.inRecurring.inRecurringSpecificDays.npSpecificDaysRepetition.forEach {
            if (it is EditText) it.filters = emptyArray<InputFilter>()
        }
binding.inRecurring.inRecurringSpecificDays.npSpecificDaysRepetition.setOnValueChangedListener { _, i, value ->
            recurringSelectorViewModel.specificDaysRepetitionWeekPerWeeks.postValue(value)
        }
// Values posted to specificDaysRepetitionWeekPerWeeks must not be null, because the !! below
// throws on null. The early return skips values the picker already shows.
recurringSelectorViewModel.specificDaysRepetitionWeekPerWeeks.observe(viewLifecycleOwner, {
            if (binding.inRecurring.inRecurringSpecificDays.npSpecificDaysRepetition.value == it) return@observe
            binding.inRecurring.inRecurringSpecificDays.npSpecificDaysRepetition.value = it!!
        })

// Two week pickers. The first runs from 1 to 6, is labelled with numberName and posts
// specificDaysRepetitionWeekSpecificWeek. The second runs from 1 to 4, is labelled with
// Task.specificDaysTypeName and posts specificDaysRepetitionWeekSpecificWeekType. Both clear their
// EditText filters for the same reason as above.
binding.inRecurring.inRecurringSpecificDays.npSpecificWeekContainer.npSpecificDaysRepetitionSpecificWeekFirst.wrapSelectorWheel = false
binding.inRecurring.inRecurringSpecificDays.npSpecificWeekContainer.npSpecificDaysRepetitionSpecificWeekFirst.minValue = 1
binding.inRecurring.inRecurringSpecificDays.npSpecificWeekContainer.npSpecificDaysRepetitionSpecificWeekFirst.maxValue = 6
binding.inRecurring.inRecurringSpecificDays.npSpecificWeekContainer.npSpecificDaysRepetitionSpecificWeekFirst.setFormatter { value -> numberName(value) }
binding.inRecurring.inRecurringSpecificDays.npSpecificWeekContainer.npSpecificDaysRepetitionSpecificWeekFirst.forEach {
            if (it is EditText) it.filters = emptyArray<InputFilter>()
        }
binding.inRecurring.inRecurringSpecificDays.npSpecificWeekContainer.npSpecificDaysRepetitionSpecificWeekFirst.setOnValueChangedListener { _, i, value ->
            recurringSelectorViewModel.specificDaysRepetitionWeekSpecificWeek.postValue(value)
        }
recurringSelectorViewModel.specificDaysRepetitionWeekSpecificWeek.observe(viewLifecycleOwner, {
            if (binding.inRecurring.inRecurringSpecificDays.npSpecificWeekContainer.npSpecificDaysRepetitionSpecificWeekFirst.value == it) return@observe
            binding.inRecurring.inRecurringSpecificDays.npSpecificWeekContainer.npSpecificDaysRepetitionSpecificWeekFirst.value = it!!
        })
binding.inRecurring.inRecurringSpecificDays.npSpecificWeekContainer.npSpecificDaysRepetitionSpecificWeekSecond.wrapSelectorWheel = false
binding.inRecurring.inRecurringSpecificDays.npSpecificWeekContainer.npSpecificDaysRepetitionSpecificWeekSecond.minValue = 1
binding.inRecurring.inRecurringSpecificDays.npSpecificWeekContainer.npSpecificDaysRepetitionSpecificWeekSecond.maxValue = 4
binding.inRecurring.inRecurringSpecificDays.npSpecificWeekContainer.npSpecificDaysRepetitionSpecificWeekSecond.setFormatter { value -> Task.specificDaysTypeName(value) }
binding.inRecurring.inRecurringSpecificDays.npSpecificWeekContainer.npSpecificDaysRepetitionSpecificWeekSecond.forEach {
            if (it is EditText) it.filters = emptyArray<InputFilter>()
        }
// Besides posting the type, it applies the alpha rule from the type observer at once: a value
// above 1 hides the weekday row.
binding.inRecurring.inRecurringSpecificDays.npSpecificWeekContainer.npSpecificDaysRepetitionSpecificWeekSecond.setOnValueChangedListener { _, i, value ->
            recurringSelectorViewModel.specificDaysRepetitionWeekSpecificWeekType.postValue(value)
            binding.inRecurring.inRecurringSpecificDays.containerWeekDays.alpha = if (binding.inRecurring.inRecurringSpecificDays.npSpecificWeekContainer.npSpecificDaysRepetitionSpecificWeekSecond.value > 1) 0f else 1f
        }
recurringSelectorViewModel.specificDaysRepetitionWeekSpecificWeekType.observe(viewLifecycleOwner, {
            if (binding.inRecurring.inRecurringSpecificDays.npSpecificWeekContainer.npSpecificDaysRepetitionSpecificWeekSecond.value == it) return@observe
            binding.inRecurring.inRecurringSpecificDays.npSpecificWeekContainer.npSpecificDaysRepetitionSpecificWeekSecond.value = it!!
        })
    }

// Set periodic

    private fun initRecurringPeriodicRepetitionSection() {
// Periodic interval picker from 1 to 10. It syncs with periodicRepetitionCount and takes its label
// from periodicRepetitionLabel.
binding.inRecurring.inRecurringPeriodic.npPeriodicRepetition.wrapSelectorWheel = false
binding.inRecurring.inRecurringPeriodic.npPeriodicRepetition.minValue = 1
binding.inRecurring.inRecurringPeriodic.npPeriodicRepetition.maxValue = 10
binding.inRecurring.inRecurringPeriodic.npPeriodicRepetition.setOnValueChangedListener { _, i, value ->
            recurringSelectorViewModel.periodicRepetitionCount.postValue(value)
        }

recurringSelectorViewModel.periodicRepetitionCount.observe(viewLifecycleOwner, {
            if (binding.inRecurring.inRecurringPeriodic.npPeriodicRepetition.value == it) return@observe
            binding.inRecurring.inRecurringPeriodic.npPeriodicRepetition.value = it!!
        })

recurringSelectorViewModel.periodicRepetitionLabel.observe(viewLifecycleOwner, {
            binding.inRecurring.inRecurringPeriodic.tvLabelPeriodicTwoRepetition.text = it
        })
    }
	
    // Wires up the recurring yearly repetition controls (weekday and month checkboxes, specific-week pickers)
    // and the repetition interval section (header, interval picker and unit label), binding them
    // to the recurring selector view model.
    private fun initRecurringYearlyRepetitionSection() {
        // The weekday boxes follow yearlyRepetitionWeekDays: listed tags are checked, and an empty
        // or null list unchecks every box.
        recurringSelectorViewModel.yearlyRepetitionWeekDays.observe(viewLifecycleOwner) { weekDays ->
            when {
                !weekDays.isNullOrEmpty() -> weekDays.forEach { day ->
                    binding.inRecurring.inRecurringYearly.containerYearlyWeekday.findViewWithTag<CheckBox>(day.toString())?.isChecked = true
                }
                else -> binding.inRecurring.inRecurringYearly.containerYearlyWeekday.children.mapNotNull { it as? CheckBox }.forEach {
                    it.isChecked = false
                }
            }
        }
        // Every yearly weekday box shares this listener, which posts the tags of all checked
        // boxes. Children are cast to CheckBox, so this container must hold only checkboxes.
        val onWeekDayCheckboxClick = View.OnClickListener {
            val weekDays = mutableListOf<Int>()
            binding.inRecurring.inRecurringYearly.containerYearlyWeekday.children.filter { (it as CheckBox).isChecked }.forEach {
                weekDays.add(it.tag.toString().toInt())
            }

            recurringSelectorViewModel.yearlyRepetitionWeekDays.postValue(weekDays)
        }
        binding.inRecurring.inRecurringYearly.containerYearlyWeekday.children.forEach { it.setOnClickListener(onWeekDayCheckboxClick) }

        // Month boxes sit in LinearLayout rows like the monthly day grid; the listener walks all
        // the rows and posts the checked month tags.
        val onMonthCheckboxClick = View.OnClickListener {
            val months = mutableListOf<Int>()
            binding.inRecurring.inRecurringYearly.containerMonthSelector.children.mapNotNull { it as LinearLayout }.forEach { container ->
                container.children.filter { v -> v is CheckBox && v.isChecked }.forEach {
                    months.add(it.tag.toString().toInt())
                }
            }

            // At least one month stays selected: re-check the clicked box if it was the last one
            if (months.isEmpty() && it is CheckBox) {
                it.isChecked = true
                months.add(it.tag.toString().toInt())
            }

            recurringSelectorViewModel.yearlyRepetitionMonths.postValue(months)
        }
        binding.inRecurring.inRecurringYearly.containerMonthSelector.children.mapNotNull { it as LinearLayout }.forEach { container ->
            container.children.filter { it is CheckBox }.forEach {
                it.setOnClickListener(onMonthCheckboxClick)
            }
        }
        // Only checks the listed months and never unchecks any. The start-date handler in
        // initStartDateSection clears the boxes itself before it posts a single month.
        recurringSelectorViewModel.yearlyRepetitionMonths.observe(viewLifecycleOwner) {
            it.forEach { month ->
                binding.inRecurring.inRecurringYearly.containerMonthSelector.children.mapNotNull { v -> v as LinearLayout }.forEach { v ->
                    v.findViewWithTag<CheckBox>(month.toString())?.isChecked = true
                }
            }
        }

        // The yearly week pickers mirror the specific-days ones. One runs from 1 to 6 and is
        // labelled by numberName; the other runs from 1 to 4 and is labelled by
        // Task.specificDaysTypeName. Both clear their EditText filters, and each posts the
        // picker's current value.
        binding.inRecurring.inRecurringYearly.npSpecificYearContainer.npSpecificDaysRepetitionSpecificWeekFirst.apply {
            wrapSelectorWheel = false
            minValue = 1
            maxValue = 6

            setFormatter { value ->
                numberName(value)
            }

            children.mapNotNull { it as? EditText }.forEach {
                it.filters = arrayOf<InputFilter>()
            }
        }.setOnValueChangedListener { picker, _, _ ->
            recurringSelectorViewModel.yearlyRepetitionWeekSpecificWeek.postValue(picker.value)
        }
        recurringSelectorViewModel.yearlyRepetitionWeekSpecificWeek.observe(viewLifecycleOwner) { value ->
            if (binding.inRecurring.inRecurringYearly.npSpecificYearContainer.npSpecificDaysRepetitionSpecificWeekFirst.value != value) {
                binding.inRecurring.inRecurringYearly.npSpecificYearContainer.npSpecificDaysRepetitionSpecificWeekFirst.value = value
            }
        }

        binding.inRecurring.inRecurringYearly.npSpecificYearContainer.npSpecificDaysRepetitionSpecificWeekSecond.apply {
            wrapSelectorWheel = false
            minValue = 1
            maxValue = 4

            setFormatter { value ->
                Task.specificDaysTypeName(value)
            }

            children.mapNotNull { it as? EditText }.forEach {
                it.filters = arrayOf<InputFilter>()
            }
        }.setOnValueChangedListener { picker, _, _ ->
            recurringSelectorViewModel.yearlyRepetitionWeekSpecificWeekType.postValue(picker.value)
            // A week-type value above 1 hides the yearly weekday row through alpha, as the type
            // observer does.
            val weekTypePicker = binding.inRecurring.inRecurringYearly.npSpecificYearContainer.npSpecificDaysRepetitionSpecificWeekSecond
            binding.inRecurring.inRecurringYearly.containerYearlyWeekday.alpha = if (weekTypePicker.value > 1) 0.0f else 1.0f
        }
        recurringSelectorViewModel.yearlyRepetitionWeekSpecificWeekType.observe(viewLifecycleOwner) { value ->
            if (binding.inRecurring.inRecurringYearly.npSpecificYearContainer.npSpecificDaysRepetitionSpecificWeekSecond.value != value) {
                binding.inRecurring.inRecurringYearly.npSpecificYearContainer.npSpecificDaysRepetitionSpecificWeekSecond.value = value
            }
        }
    }

    /**
     * The interval picker runs from 1 to 12 and posts into repetitionIntervalLiveData, which the
     * weekly section also writes. The type observer shows this section only for Weekly_Specific
     * and Yearly, and its unit label comes from the selector.
     */
    private fun initRepetitionIntervalSection() {
        binding.containerRepetitionInterval.root = binding.contentRoot
        binding.containerRepetitionInterval.setOnHeaderClickListener {
            binding.containerRepetitionInterval.collapseWithTransition(true)
        }
        recurringSelectorViewModel.repetitionIntervalLabel.observe(viewLifecycleOwner) {
            binding.containerRepetitionInterval.setHeaderLabel2Text(it)
        }

        binding.npRepIntervalPicker.apply {
            wrapSelectorWheel = false
            minValue = 1
            maxValue = 12
        }.setOnValueChangedListener { picker, _, _ ->
            with(picker) {
                recurringSelectorViewModel.repetitionIntervalLiveData.postValue(value)
            }
        }
        recurringSelectorViewModel.repetitionIntervalUnitLabel.observe(viewLifecycleOwner) {
            binding.tvLabelRepIntervalUnit.text = it
        }
        recurringSelectorViewModel.repetitionIntervalLiveData.observe(viewLifecycleOwner) {
            if (binding.npRepIntervalPicker.value != it) {
                binding.npRepIntervalPicker.value = it
            }
        }
    }
	
    /**
     * Frequency picker from 1 to 10. Opening the section closes the time and repetition sections.
     * Its value is also read by onDayPartClick, checkTimeSectionVisibility,
     * initSpecificTimeOccurrencesSection and doneClick.
     */
    private fun initFrequencySection() {
        binding.containerFrequency.root = binding.contentRoot
        binding.containerFrequency.setOnHeaderClickListener {
            closeAllSection(binding.containerFrequency)
            binding.containerFrequency.collapseWithTransition(true)
        }


        activityDetailsViewModel.frequencyLabelLiveData.observe(viewLifecycleOwner) {
            binding.containerFrequency.setHeaderLabel2Text(it)
        }

        with(binding.npFrequencyHours) {
            wrapSelectorWheel = false
            minValue = 1
            maxValue = 10
        }
        //In order to read the scroll value, we use the callback providing the old and new value
        binding.npFrequencyHours.setOnValueChangedListener { _, _, newVal ->
            activityDetailsViewModel.frequencyRepetitionCount.postValue(newVal)
        }

        activityDetailsViewModel.frequencyRepetitionCount.observe(viewLifecycleOwner) {
            if (binding.npFrequencyHours.value!= it) {
                binding.npFrequencyHours.value = it
            }
        }

        activityDetailsViewModel.frequencyRepetitionLabel.observe(viewLifecycleOwner) {
            binding.tvLabelFrequencyHours.text = it
        }
    }

    /**
     * Time section. GoalsWizard shows only an exact time picker. Other flavors add day parts and a
     * Set Time button that reveals the picker. Opening the section closes the frequency and
     * repetition sections.
     */
    private fun initTimeSection() {
        binding.containerTime.root = binding.contentRoot

        if (activityDetailsViewModel.isDailyRoutine) {
            binding.containerTime.setHeaderLabel1Text(
                getString(R.string.start_time))
        }

        binding.containerTime.setOnHeaderClickListener {
            closeAllSection(binding.containerTime)
            binding.containerTime.collapseWithTransition(true)

            // In GoalsWizard, expanding the section with no time set stores the current time and
            // its day part, so the picker starts with a value.
            if (ApplicationUtil.flavor == "GoalsWizard") {
                if (binding.containerTime.isExpanded && activityDetailsViewModel.timeLiveData.value == null) {
                    val value = Date()
                    activityDetailsViewModel.timeLiveData.value = value
                    activityDetailsViewModel.setDayPartWithDates(listOf(value))
                }
            }

            // After expanding, the time layout is chosen again and the occurrence sections are
            // rebuilt if the number of occurrences changed.
            if (binding.containerTime.isExpanded) {
                checkTimeSectionVisibility()
                initSpecificTimeOccurrencesSection()
            }
        }

        if (ApplicationUtil.flavor == "GoalsWizard") {
            binding.inTimeDetails.dayPartsContainer.visibility = View.GONE
        } else {
            //Using "rbSetTime" means that we are clicking the "Set Time" radio button
            initDayPartSection()
            // Set Time hides itself and, when no time exists, stores the current time and its day
            // part; the visibility check then shows the picker area.
            binding.inTimeDetails.rbSetTime.setOnClickListener {
                binding.inTimeDetails.rbSetTime.visibility = View.GONE

                if (activityDetailsViewModel.timeLiveData.value == null) {
                    val value = Date()
                    val list = listOf(value)
                    activityDetailsViewModel.timeLiveData.value = value
                    activityDetailsViewModel.setDayPartWithDates(list)
                }

                checkTimeSectionVisibility()
                initSpecificTimeOccurrencesSection()
            }
        }

        // The main picker stores only the hour and minute, through toTime, while the day part is
        // worked out from the full picked date.
        binding.inTimeDetails.singleDayPickerActivityDetails.addOnDateChangedListener { _, date ->
            activityDetailsViewModel.timeLiveData.value =
                toTime(date.getH(), date.getM())
            val list = listOf(date)
            activityDetailsViewModel.setDayPartWithDates(list)
        }



        // With no time set, this only refreshes the layout and the occurrence sections. Otherwise
        // it clears the time and the day parts.
        binding.inTimeDetails.btnUnsetTime.setOnClickListener {
            if (activityDetailsViewModel.timeLiveData.value == null) {
                checkTimeSectionVisibility()
                initSpecificTimeOccurrencesSection()
            } else {
                activityDetailsViewModel.timeLiveData.value = null
                activityDetailsViewModel.setDayPartWithDates(listOf())
            }
        }

        // Passes the time, null included, to the reminder view model. When a time is set, it
        // becomes the default of both single-time pickers, and the day-part buttons are refreshed.
        activityDetailsViewModel.timeLiveData.observe(viewLifecycleOwner) {
            reminderViewModel.timeLiveData.value = it
            it?.let { value ->
                binding.inTimeDetails.singleDayPickerActivityDetails.defaultDate = value
                binding.inTimeDetails.firstOccurrenceTimeContainer.stpSingleDayPickerActivityDetails.defaultDate = value
                updateDayParts()
            }
        }

        // Refreshes every occurrence section from the times list. Each section's tag is its index,
        // and its binding is stored under the binding_view_tag key. A section past the end of the
        // list shows an empty label and the current time as its default. The section matching
        // activeOccurrenceTimeIndex has its picker opened, which closes the others.
        activityDetailsViewModel.timesLiveData.observe(viewLifecycleOwner) { times ->
            reminderViewModel.timesLiveData.value = times
            val container = binding.inTimeDetails.repetitionSpecificContainer
            for (childIndex in 0 until container.childCount) {
                val childView = container.getChildAt(childIndex)
                val occurrenceIndex = childView.tag as Int
                val time = times.getOrNull(occurrenceIndex)
                val stpBinding =
                    childView.getTag(R.string.binding_view_tag) as SelectTimePickerContainerBinding

                stpBinding.stpTvTimeLabel.text = time?.toDisplayTimeString(requireContext()) ?: ""
                stpBinding.stpSingleDayPickerActivityDetails.defaultDate = time ?: Date()

                val viewIndex = childView.tag as Int
                val borrowedIndex = activeOccurrenceTimeIndex
                if (borrowedIndex != null && viewIndex == borrowedIndex) {
                    openOccurrenceSection(stpBinding)
                }
                updateDayParts()
            }
        }

        activityDetailsViewModel.timeLabelLiveData.observe(viewLifecycleOwner) {
            binding.containerTime.setHeaderLabel2Text(it)
        }

        setupAdvancedTimeSection()
    }

    /**
     * The day-part buttons share onDayPartClick, and the observer keeps their checked state equal
     * to dayPartsLiveData.
     */
    private fun initDayPartSection() {
        binding.inTimeDetails.rbPartMorning.setOnClickListener(onDayPartClick)
        binding.inTimeDetails.rbPartAfternoon.setOnClickListener(onDayPartClick)
        binding.inTimeDetails.rbPartEvening.setOnClickListener(onDayPartClick)
        activityDetailsViewModel.dayPartsLiveData.observe(viewLifecycleOwner) {
            updateDayParts()
        }
    }

    /**
     * Unchecks all three buttons, then checks each one whose name appears in a stored part.
     * Matching uses contains, so any stored string containing Morning checks the morning button.
     * GoalsWizard has no day parts and returns at once.
     */
    private fun updateDayParts() {
        if (ApplicationUtil.flavor == "GoalsWizard") return
        binding.inTimeDetails.rbPartMorning.isChecked = false
        binding.inTimeDetails.rbPartAfternoon.isChecked = false
        binding.inTimeDetails.rbPartEvening.isChecked = false
        activityDetailsViewModel.dayPartsLiveData.value?.let {
            for (dayPart in it) {
                when {
                    dayPart.contains("Morning") -> binding.inTimeDetails.rbPartMorning.isChecked = true
                    dayPart.contains("Afternoon") -> binding.inTimeDetails.rbPartAfternoon.isChecked = true
                    dayPart.contains("Evening") -> binding.inTimeDetails.rbPartEvening.isChecked = true
                }
            }
        }
    }

    /**
     * Maps the button tags 1, 2 and 3 to the part names that updateDayParts looks for.
     */
    private fun dayPartNameWithTag(tag: Int): String {
        return when (tag) {
            1 -> {
                "Morning"
            }
            2 -> {

                "Afternoon"
            }
            3 -> {
                "Evening"
            }
            else -> ""
        }
    }

    /**
     * Chooses between the Set Time, single-time and multi-occurrence layouts. Outside GoalsWizard,
     * no time and no time list shows only Set Time. Otherwise, more than one occurrence shows the
     * advanced layout: the PerDay repeat count decides this for PerDay, the frequency count for
     * other types. It opens in specific-times mode when a time list exists, else in interval mode.
     * Example: PerWeek with frequency 3 goes advanced; PerDay with repeat count 1 shows the single
     * picker.
     */
    private fun checkTimeSectionVisibility() {
        if ((ApplicationUtil.flavor != "GoalsWizard" &&
                activityDetailsViewModel.timeLiveData.value == null &&
                activityDetailsViewModel.timesLiveData.value.isNullOrEmpty())
        ) {
            binding.inTimeDetails.rbSetTime.visibility = View.VISIBLE
            binding.inTimeDetails.defaultTimeContainer.visibility = View.GONE
            binding.inTimeDetails.advancedTimeContainer.visibility = View.GONE
            return
        } else {
            binding.inTimeDetails.rbSetTime.visibility = View.GONE
        }

        if ((recurringSelectorViewModel.typeLiveData.value == "PerDay" && recurringSelectorViewModel.getRepeatCount() > 1) ||
            (recurringSelectorViewModel.typeLiveData.value != "PerDay" && (activityDetailsViewModel.frequencyRepetitionCount.value
                    ?: 0) > 1)
        ) {
            binding.inTimeDetails.defaultTimeContainer.visibility = View.GONE
            binding.inTimeDetails.advancedTimeContainer.visibility = View.VISIBLE
            if (activityDetailsViewModel.timesLiveData.value.isNullOrEmpty()) {
                activateFirstOccurrenceTimeSection()
            } else {
                activateSpecificTimeOccurrencesSection()
            }
        } else if (recurringSelectorViewModel.typeLiveData.value == "PerDay") {
            binding.inTimeDetails.defaultTimeContainer.visibility = View.VISIBLE
            binding.inTimeDetails.advancedTimeContainer.visibility = View.GONE
            return
        } else {
            binding.inTimeDetails.defaultTimeContainer.visibility = View.VISIBLE
            binding.inTimeDetails.advancedTimeContainer.visibility = View.GONE
            return
        }
    }

    /**
     * Specific-times mode has one picker per occurrence and hides the first-time and interval
     * controls.
     */
    private fun activateSpecificTimeOccurrencesSection() {
        binding.inTimeDetails.rbSpecificTime.isChecked = true
        binding.inTimeDetails.rbEveryTime.isChecked = false
        binding.inTimeDetails.repetitionDurationContainer.visibility = View.GONE
        binding.inTimeDetails.repetitionSpecificContainer.visibility = View.VISIBLE
    }
	
    /**
     * Interval mode uses a first time plus a repeat interval. The interval picker is closed and
     * the first-time picker opened, so only one of the two shows.
     */
    private fun activateFirstOccurrenceTimeSection() {
        binding.inTimeDetails.rbEveryTime.isChecked = true
        binding.inTimeDetails.rbSpecificTime.isChecked = false
        binding.inTimeDetails.repetitionDurationContainer.visibility = View.VISIBLE
        binding.inTimeDetails.repetitionSpecificContainer.visibility = View.GONE
        binding.inTimeDetails.repetitionPickerContainer.visibility = View.GONE
        binding.inTimeDetails.firstOccurrenceTimeContainer.tpContainer.visibility = View.VISIBLE
    }

    /**
     * The radio buttons switch between the two advanced modes, and each clears the other mode's
     * data only when that mode's container was showing. Entering specific times clears the single
     * time and the day parts. Entering interval mode empties the time list and stores the current
     * time as the first time when none exists.
     */
    private fun setupAdvancedTimeSection() {

        binding.inTimeDetails.rbSpecificTime.setOnClickListener {
            if (!binding.inTimeDetails.repetitionSpecificContainer.isVisible) {
                activityDetailsViewModel.timeLiveData.value = null
                activityDetailsViewModel.setDayPartWithDates(listOf())
            }
            activateSpecificTimeOccurrencesSection()
        }

        binding.inTimeDetails.rbEveryTime.setOnClickListener {
            if (!binding.inTimeDetails.repetitionDurationContainer.isVisible) {
                activityDetailsViewModel.timesLiveData.value = arrayListOf()
                if (activityDetailsViewModel.timeLiveData.value == null) {
                    Date().let {
                        activityDetailsViewModel.timeLiveData.value = it
                        activityDetailsViewModel.setDayPartWithDates(listOf(it))
                    }
                }
            }
            activateFirstOccurrenceTimeSection()
        }

        initSpecificTimeOccurrencesSection()

        initFirstOccurrenceSection()
        initOccurrenceRepetitionDuration()
    }

    /**
     * Builds one time-picker section per occurrence: the PerDay repeat count, or the frequency
     * count for other types, 0 when unset. The container is rebuilt only when the number of
     * sections changes, so repeated calls keep the existing sections and their listeners. Example:
     * PerDay with 3 repeats gives sections tagged 0, 1 and 2, titled with positionName and the
     * repetition string.
     */
    private fun initSpecificTimeOccurrencesSection() {

        val containerContentSize = if (recurringSelectorViewModel.typeLiveData.value == "PerDay") {
            recurringSelectorViewModel.getRepeatCount()
        } else {
            activityDetailsViewModel.frequencyRepetitionCount.value ?: 0
        }

        if (binding.inTimeDetails.repetitionSpecificContainer.childCount != containerContentSize) {

            binding.inTimeDetails.repetitionSpecificContainer.removeAllViews()

            for (index in 0 until containerContentSize) {
                val sectionBinding =
                    SelectTimePickerContainerBinding.inflate(LayoutInflater.from(context))

                sectionBinding.root.let { section ->
                    section.tag = index
                    section.setTag(R.string.binding_view_tag, sectionBinding)

                    val time = (activityDetailsViewModel.timesLiveData.value)?.getOrNull(section.tag as Int)

                    sectionBinding.stpTvTimeTitleLabel.text =
                        "${(index + 1).positionName()} ${getString(R.string.repetition)}"

                    sectionBinding.stpTvTimeLabel.text =
                        time?.toDisplayTimeString(requireContext())

                    // Only the first section starts with its picker expanded
                    sectionBinding.tpContainer.visibility = if (index == 0) View.VISIBLE else View.GONE

                    sectionBinding.topViewContainer.setOnClickListener {
                        openOccurrenceSection(sectionBinding)
                    }

                    // Removes this occurrence's time and re-sorts the list.
                    // activeOccurrenceTimeIndex is set to the number of remaining times, which is
                    // the first empty slot. Example: with three times, unsetting section 1 leaves
                    // two, and section 2 opens. An empty slot does nothing, and a null list
                    // returns early.
                    sectionBinding.stpBtnUnsetTime.setOnClickListener {
                        val sectionIndex = section.tag as Int
                        val timesInUI =
                            activityDetailsViewModel.timesLiveData.value ?: return@setOnClickListener
                        val occurrence = timesInUI.getOrNull(sectionIndex)
                        if (occurrence != null) {
                            timesInUI.removeAt(sectionIndex)
                            timesInUI.sort()
                            activeOccurrenceTimeIndex = timesInUI.size
                            activityDetailsViewModel.timesLiveData.value = timesInUI
                            activityDetailsViewModel.setDayPartWithDates(timesInUI)
                        }
                    }

                    // Stores the picked time for this section: an empty slot appends it, and a
                    // filled slot is replaced. The list is then sorted, and the section now
                    // holding the new time becomes active, so a time can move between sections.
                    // Example: [9:00, 14:00] with section 1 set to 8:00 sorts to [8:00, 9:00], and
                    // section 0 opens. The list is changed in place and then set again on the
                    // LiveData so observers run.
                    sectionBinding.stpSingleDayPickerActivityDetails
                        .addOnDateChangedListener { _, date ->

                            sectionBinding.stpTvTimeLabel.text = date.toDisplayTimeString(requireContext())

                            val sectionIndex = section.tag as Int

                            val selectedTime = date
                            val timesInUI =
                                activityDetailsViewModel.timesLiveData.value ?: return@addOnDateChangedListener
                            val occurrence = timesInUI.getOrNull(sectionIndex)

                            if (occurrence == null) {
                                timesInUI.add(selectedTime)
                            } else {
                                timesInUI[sectionIndex] = selectedTime
                            }

                            if (timesInUI.size > 1) {
                                timesInUI.sortBy { it }
                            }

                            activeOccurrenceTimeIndex = timesInUI.indexOf(selectedTime)
                            activityDetailsViewModel.timesLiveData.value = timesInUI

                            activityDetailsViewModel.setDayPartWithDates(timesInUI)
                        }

                    binding.inTimeDetails.repetitionSpecificContainer.addView(section)
                }
            }
        }
    }

    /**
     * Shows this section's picker and hides the picker of every other section in the container, so
     * only one picker is open.
     */
    private fun openOccurrenceSection(section: SelectTimePickerContainerBinding) {
        section.tpContainer.visibility = View.VISIBLE

        with(binding.inTimeDetails.repetitionSpecificContainer) {
            children.forEach { view ->
                val sectionBinding =
                    (view.getTag(R.string.binding_view_tag) as SelectTimePickerContainerBinding)
                if (view != section.root) {
                    sectionBinding.tpContainer.visibility = View.GONE
                }
            }
        }
    }

    /**
     * The first-occurrence header opens its picker and closes the interval picker. Unset clears
     * the single time and the day parts. Picking stores a time built with toTime from the date's
     * getH and getM values, and sets the day parts from the full date.
     */
    private fun initFirstOccurrenceSection() {
        binding.inTimeDetails.firstOccurrenceTimeContainer.topViewContainer.setOnClickListener {
            binding.inTimeDetails.repetitionPickerContainer.visibility = View.GONE
            binding.inTimeDetails.firstOccurrenceTimeContainer.tpContainer.visibility = View.VISIBLE
        }

        binding.inTimeDetails.firstOccurrenceTimeContainer.stpBtnUnsetTime.setOnClickListener {
            activityDetailsViewModel.timeLiveData.value = null
            activityDetailsViewModel.setDayPartWithDates(listOf())
        }

        binding.inTimeDetails.firstOccurrenceTimeContainer.stpSingleDayPickerActivityDetails
            .addOnDateChangedListener { _, date ->
            activityDetailsViewModel.timeLiveData.value = getH(date).toTime(getM(date))
            activityDetailsViewModel.setDayPartWithDates(listOf(date))
        }

        // Removes this view owner's observers on the LiveData before observing again, so repeated
        // calls do not stack duplicate label updates.
        activityDetailsViewModel.firstOccurrenceLabelLiveData.removeObservers(viewLifecycleOwner)
        activityDetailsViewModel.firstOccurrenceLabelLiveData.observe(viewLifecycleOwner, {
            binding.inTimeDetails.firstOccurrenceTimeContainer.stpTvTimeLabel.text = it
        })

    }

    /**
     * Repeat interval for interval mode: hours from 0 to 12 and minutes from 0 to 59. Every change
     * sends both pickers' values to setRepeatInterval, and unset sends 0 and 0. Tapping its header
     * closes the first-time picker.
     */
    private fun initOccurrenceRepetitionDuration() {

        binding.inTimeDetails.repetitionEveryTopContainer.setOnClickListener {
            binding.inTimeDetails.repetitionPickerContainer.visibility = View.VISIBLE
            binding.inTimeDetails.firstOccurrenceTimeContainer.tpContainer.visibility = View.GONE
        }

        //region hours/minutes occurrence repetition duration

        with(binding.inTimeDetails.npEveryDurationHours) {
            wrapSelectorWheel = false
            minValue = 0
            maxValue = 12

            setOnValueChangedListener { _, _, hours ->
                activityDetailsViewModel.setRepeatInterval(
                    hours,
                    binding.inTimeDetails.npEveryDurationMinutes.value
                )
            }
        }

        // The same remove-then-observe pattern as initFirstOccurrenceSection is used for each
        // LiveData in this method.
        activityDetailsViewModel.repeatIntervalHoursLabelLiveData.removeObservers(viewLifecycleOwner)
        activityDetailsViewModel.repeatIntervalHoursLabelLiveData.observe(viewLifecycleOwner, {
            binding.inTimeDetails.tvLabelEveryDurationHours.text = it
        })

        with(binding.inTimeDetails.npEveryDurationMinutes) {
            wrapSelectorWheel = false
            minValue = 0
            maxValue = 59

            setOnValueChangedListener { _, _, minutes ->
                activityDetailsViewModel.setRepeatInterval(
                    binding.inTimeDetails.npEveryDurationHours.value,
                    minutes
                )
            }
        }

        binding.inTimeDetails.btnUnsetEveryDuration.setOnClickListener {
            activityDetailsViewModel.setRepeatInterval(0, 0)
        }
        activityDetailsViewModel.repeatIntervalLiveData.removeObservers(viewLifecycleOwner)
        // The stored interval is split back into hours and minutes with getHours and getMinutes,
        // and each picker is written only when it shows a different value.
        activityDetailsViewModel.repeatIntervalLiveData.observe(viewLifecycleOwner, {
            val h = it.getHours()
            val m = it.getMinutes()
            if (binding.inTimeDetails.npEveryDurationHours.value != h) {
                binding.inTimeDetails.npEveryDurationHours.value = h
            }
            if (binding.inTimeDetails.npEveryDurationMinutes.value != m) {
                binding.inTimeDetails.npEveryDurationMinutes.value = m
            }
        })
        activityDetailsViewModel.repeatIntervalLabelLiveData.removeObservers(viewLifecycleOwner)
        activityDetailsViewModel.repeatIntervalLabelLiveData.observe(viewLifecycleOwner, {
            binding.inTimeDetails.tvEveryLabel.text = it
        })
    }

     /**
      * The day count in the duration applies only to one-time tasks; recurring tasks hide the day
      * picker and its label.
      */
     private fun setDurationDaysVisibility() {
         with(binding) {
             npDurationDays.visibility = if (!activityDetailsViewModel.isRecurring) View.VISIBLE else View.GONE
             tvLabelDurationDays.visibility = if (activityDetailsViewModel.isRecurring) View.GONE else View.VISIBLE
         }
     }
	
    /**
     * Duration section, hidden for daily routines. Days run from 0 to 7, hours from 0 to 23 and
     * minutes from 0 to 59. Every change sends all three current picker values to setDuration, and
     * the durationLiveData observer splits the stored total back with getDays, getHours and
     * getMinutes.
     */
    private fun initDurationSection() {
        binding!!.containerDuration.root = binding.contentRoot
        if (activityDetailsViewModel.isDailyRoutine) {
            binding.containerDuration.visibility = View.GONE
        }
        binding.containerDuration.setOnHeaderClickListener {
            binding.containerDuration.collapseWithTransition(true)
        }

        setDurationDaysVisibility()

        binding.npDurationDays.wrapSelectorWheel = false
        binding.npDurationDays.minValue = 0
        binding.npDurationDays.maxValue = 7
        binding.npDurationDays.setOnValueChangedListener { _, _, newVal ->
            activityDetailsViewModel.setDuration(
                newVal,
                binding.npDurationHours.value,
                binding.npDurationMinutes.value
            )
        }
        activityDetailsViewModel.durationDaysLabelLiveData.observe(
            viewLifecycleOwner,
            Observer {
                binding.tvLabelDurationDays.setText(it)
            })

        binding.npDurationHours.wrapSelectorWheel = false
        binding.npDurationHours.minValue = 0
        binding.npDurationHours.maxValue = 23
        binding.npDurationHours.setOnValueChangedListener { _, _, newVal ->
            activityDetailsViewModel.setDuration(
                binding.npDurationDays.value,
                newVal,
                binding.npDurationMinutes.value
            )
        }
        activityDetailsViewModel.durationHoursLabelLiveData.observe(
            viewLifecycleOwner,
            Observer {
                binding.tvLabelDurationHours.setText(it)
            })

        binding.npDurationMinutes.wrapSelectorWheel = false
        binding.npDurationMinutes.minValue = 0
        binding.npDurationMinutes.maxValue = 59
        binding.npDurationMinutes.setOnValueChangedListener { _, _, newVal ->
            activityDetailsViewModel.setDuration(
                binding.npDurationDays.value,
                binding.npDurationHours.value,
                newVal
            )
        }

        // Unset works in two steps. A non-zero duration is reset to 0, 0, 0. Pressing again once
        // it is 0 calls collapseWithTransition on the section.
        binding.btnUnsetDuration.setOnClickListener {
            val duration = activityDetailsViewModel.durationLiveData.value
            if (duration == 0) {
                binding.containerDuration.collapseWithTransition(true)
            } else
                activityDetailsViewModel.setDuration(0, 0, 0)
        }

        activityDetailsViewModel.durationLiveData.observe(viewLifecycleOwner, {
            val days = getDays(it)
            val hours = getHours(it)
            val minutes = getMinutes(it)
            if (binding.npDurationDays.value != days) binding.npDurationDays.value = days
            if (binding.npDurationHours.value != hours) binding.npDurationHours.value = hours
            if (binding.npDurationMinutes.value != minutes) binding.npDurationMinutes.value =
                minutes
        })

        activityDetailsViewModel.durationLabelLiveData.observe(
            viewLifecycleOwner,
            Observer {
                binding.containerDuration.setHeaderLabel2Text(it)
            })

        // allDayLiveData drives the switch. Setting isChecked here also fires the change listener
        // below when the state changes. That listener hides the duration content and the whole
        // time section, and writes the value back through setAllDaySwitch.
        activityDetailsViewModel.allDayLiveData.observe(viewLifecycleOwner, {
            binding.durationAllDaySwitch.isChecked = it
        })

        binding.durationAllDaySwitch.setOnCheckedChangeListener { _, isChecked ->
            binding.contentContainerDuration.visibility = if (isChecked) View.GONE else View.VISIBLE
            binding.containerTime.visibility = if (isChecked) View.GONE else View.VISIBLE
            activityDetailsViewModel.setAllDaySwitch(isChecked)
            if (isChecked)
                binding.containerDuration.setHeaderLabel2Text("All Day")
            else
                binding.containerDuration.setHeaderLabel2Text(null)
        }
    }

    /**
     * Start date picker for recurring tasks. Its minimum is the first day of the previous month,
     * so on the 15th of any month the earliest choice is the 1st of the month before. The minimum
     * is applied only from API 23.
     */
    private fun initStartDateSection() {
        binding!!.containerStartDate.root = binding.contentRoot

        binding.containerStartDate.setOnHeaderClickListener {
            binding.containerStartDate.collapseWithTransition(true)
        }

        binding.startDateSelection.dateCalendarView.firstDayOfWeek =
            PrefManager.getFirstDayOfTheWeek()
        val c = Calendar.getInstance()
        c.add(Calendar.MONTH, -1)
        c[Calendar.DAY_OF_MONTH] = 1
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            binding.startDateSelection.dateCalendarView.minDate = c.time.time
        }
        // Stores the new start date. For the yearly type, the month selection is then reset to
        // only the start date's month, read back from startDateLiveData.
        binding.startDateSelection.dateCalendarView.setOnDateChangeListener { _, year, month, dayOfMonth ->
            activityDetailsViewModel.setStartDate(year, month, dayOfMonth)
            if (binding.inRecurring.rbYearly.isChecked) {
                val startDate = activityDetailsViewModel.startDateLiveData.value
                if (startDate != null) {
                    // Clear all month checkboxes, then select only the start date's month
                    val monthSelector =
                        binding.inRecurring.inRecurringYearly.containerMonthSelector
                    // The rows are LinearLayouts; only their CheckBox children are unchecked.
                    var i = 0
                    while (i < monthSelector.childCount) {
                        val li: ViewGroup = monthSelector.getChildAt(i) as LinearLayout
                        for (j in 0 until li.childCount) {
                            val view: View? = li.getChildAt(j)
                            if (view is CheckBox) {
                                view.isChecked = false
                            }
                        }
                        i++
                    }
                    // Posting a one-month list replaces the selection, and the months observer
                    // then checks that one box.
                    recurringSelectorViewModel.yearlyRepetitionMonths.postValue(
                        listOf(
                            month(
                                startDate
                            )
                        )
                    )
                }
            }
        }
        // Moves the calendar only when its day differs from the stored date, and shows today when
        // there is no start date. The date, null included, is also handed to the recurrence
        // selector as scheduleDate.
        activityDetailsViewModel.startDateLiveData.observe(viewLifecycleOwner) {
            if (it != null) {
                val date = it.time
                val csDate =
                    removeTime(Date(binding.startDateSelection.dateCalendarView.date))
                if (csDate == null || csDate.time != date) binding.startDateSelection.dateCalendarView.date =
                    it.time
            } else {
                binding.startDateSelection.dateCalendarView.date = Date().time
            }

            recurringSelectorViewModel.scheduleDate.value = it
        }

        activityDetailsViewModel.startDateLabelLiveData.observe(
            viewLifecycleOwner,
            Observer {
                binding.containerStartDate.setHeaderLabel2Text(it)
            })
    }

    /**
     * End date picker. It starts on today and, from API 23, cannot go before the current time. A
     * null end date leaves the calendar where it is.
     */
    private fun initEndDateSection() {
        binding!!.containerEndDate.root = binding.contentRoot

        binding.containerEndDate.setOnHeaderClickListener {
            binding.containerEndDate.collapseWithTransition(true)
        }

        binding.endDateSelection.dateCalendarView.firstDayOfWeek =
            PrefManager.getFirstDayOfTheWeek()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            binding.endDateSelection.dateCalendarView.minDate = Calendar.getInstance().time.time
        }
        binding.endDateSelection.dateCalendarView.date = Calendar.getInstance().time.time
        binding.endDateSelection.dateCalendarView.setOnDateChangeListener { _, year, month, dayOfMonth ->
            activityDetailsViewModel.setEndDate(
                year,
                month,
                dayOfMonth
            )

        }

        activityDetailsViewModel.endDateLiveData.observe(viewLifecycleOwner) {
            if (it != null) {
                val date = it.time
                val csDate = removeTime(Date(binding.endDateSelection.dateCalendarView.date))
                if (csDate == null || csDate.time != date) binding.endDateSelection.dateCalendarView.date =
                    it.time
            }
        }

        activityDetailsViewModel.endDateLabelLiveData.observe(
            viewLifecycleOwner,
            Observer {
                binding.containerEndDate.setHeaderLabel2Text(it)
            })
    }


    /**
     * The tag row opens the tags screen. The shared tags view model delivers pairs of a tag and a
     * selected flag, and only selected tags become chips, rebuilt from scratch on each update.
     * With none selected, the placeholder icon shows on the unfocused background. A null list
     * changes nothing.
     */
    private fun initTagSection() {
        binding!!.containerTags.setOnClickListener {
            navigateToFragment(
                R.id.activityDetailsFragment,
                R.id.action_activityDetailsFragment_to_tagsFragment
            )
        }

        tagsViewModel.dataSetLiveData.observe(viewLifecycleOwner, { list ->
            run dataSet@{
                if (list == null) return@dataSet
                val selectedTags = list.filter { it.second }

                if (selectedTags.isEmpty()) {
                    binding.containerTags.setBackgroundResource(R.drawable.edit_text_x_background_non_focused)
                    binding.ivTags.visibility = View.VISIBLE
                    binding.chgTag.visibility = View.GONE
                } else {
                    binding.containerTags.setBackgroundResource(R.drawable.edit_text_x_background_focused)
                    binding.ivTags.visibility = View.GONE
                    binding.chgTag.visibility = View.VISIBLE
                }

                binding.chgTag.removeAllViews()

                for (pair in selectedTags) {
                    val tag = pair.first
                    val t: TextView =
                        TextView(context, null, R.attr.chipTextViewStyle)
                    t.text = tag.name
                    binding.chgTag.addView(t)
                }
            }
        })
    }
	
    /**
     * Image row. A free-plan user whose task has no image yet gets the upgrade dialog; anyone else
     * gets the image dialog. Nothing happens until the files view model has a task.
     */
    private fun initAddImageSection() {
        binding.containerAddImage.setOnClickListener {
            val task = filesViewModel.taskLiveData.value
            task?.let {
                val plan = Account.currentAccount()?.plan ?: DAL.instance.accountManager.getAuthorizedPlan()
                // Free plan users may only replace an existing image, not add a new one
                if (plan == Account.Plan.Free && it.imageFile == null) {
                    val appName = "${ApplicationUtil.string.appNamePro()}"
                    val type = ApplicationUtil.string.advancedOrPremium()
                    openDialog(appName, getString(R.string.add_image_payment_message, type))
                } else {
                    showImageDialog(it)
                }
            }
        }

        // Preview priority: a bitmap held in memory is shown first. Next comes the task's image
        // file through loadImage, whose callback sets visibility from whether it loaded. Otherwise
        // the plus icon shows. The _binding check keeps a destroyed view from being touched.
        filesViewModel.dataSetLiveData.observe(viewLifecycleOwner) { task: Task? ->
            if (activityDetailsViewModel.imageBitmap != null) {
                binding.ivTask.isVisible = true
                binding.ivAddImagePlus.isGone = true
                binding.ivTask.setImageBitmap(activityDetailsViewModel.imageBitmap)
            } else if (task?.imageFile != null && _binding?.ivTask != null) {
                loadImage(requireContext(), task.imageFile, task.image, null, binding.ivTask, { isLoaded ->
                    binding.ivTask.isVisible = isLoaded
                    binding.ivAddImagePlus.isGone = isLoaded
                })
            } else {
                binding.ivTask.isGone = true
                binding.ivAddImagePlus.isVisible = true
            }
        }
    }

    /**
     * Gives the dialog the task's image file, or a new File carrying this task's id and the object
     * type activity, then shows it on the activity's fragment manager.
     */
    private fun showImageDialog(task: Task) {
        imageDialogFragment.fileLiveData.value = task.imageFile ?: File(objectId = task.objectId, objectType = "activity")
        imageDialogFragment.show(requireActivity().supportFragmentManager, "ImageDialogFragment")
    }

    /**
     * A new task that already carries a non-zero goal id hides the link row, so its goal is not
     * changed from here. Otherwise a tap passes the current goal id, 0 for none, to the goal
     * picker. Its done listener writes the picked goal, possibly null, back into
     * linkedGoalLiveData.
     */
    private fun initLinkedGoalSection() {
        if (activityDetailsViewModel.taskLiveData.value?.objectId == 0L && activityDetailsViewModel.taskLiveData.value?.goalId != 0L) binding.containerLinkToGoal.isVisible = false
        binding.containerLinkToGoal.setOnClickListener {
            linkedGoalViewModel.setSelectedGoalId(activityDetailsViewModel.linkedGoalLiveData.value?.objectId ?: 0L)
            navigateToFragment(R.id.activityDetailsFragment, R.id.action_activityDetailsFragment_to_linkedGoalFragment)
        }
        activityDetailsViewModel.linkedGoalLiveData
            .observe(viewLifecycleOwner) { goal: Goal? ->
                if (goal != null) {
                    binding.tvLinkedGoalName.text = goal.name
                    binding.ivLinkToGoal.isVisible = false
                    binding.tvLinkedGoalName.isVisible = true
                    binding.containerLinkToGoal.setBackgroundResource(R.drawable.edit_text_x_background_focused)
                } else {
                    binding.ivLinkToGoal.isVisible = true
                    binding.tvLinkedGoalName.isVisible = false
                    binding.containerLinkToGoal.setBackgroundResource(R.drawable.edit_text_x_background_non_focused)
                }
            }

        linkedGoalViewModel.setOnDoneListener { selectedGoal: Goal? ->
            activityDetailsViewModel.linkedGoalLiveData.value = selectedGoal
        }
    }

    /**
     * The priority observer maps High and Highest to their buttons and header labels, and anything
     * else, null included, to normal. Clicks post the choice, which comes back through the
     * observer. The radio group is checked only when its selection differs.
     */
    private fun initHighPrioritySection() {
        binding.priorityContainer.root = binding.contentRoot
        binding.priorityContainer.setOnHeaderClickListener {
            binding.priorityContainer.collapseWithTransition(animateBackground = true)
        }
        activityDetailsViewModel.taskPriorityLiveData.observe(viewLifecycleOwner) { task_priority: PriorityType? ->
            val rbId = when(task_priority) {
                PriorityType.High -> {
                    binding.priorityContainer.setHeaderLabel2Text("high")
                    R.id.rb_high
                }
                PriorityType.Highest -> {
                    binding.priorityContainer.setHeaderLabel2Text("highest")
                    R.id.rb_highest
                }
                else -> {
                    binding.priorityContainer.setHeaderLabel2Text("normal")
                    R.id.rb_normal
                }
            }
            if (binding.rgPriority.checkedRadioButtonId != rbId) {
                binding.rgPriority.check(rbId)
            }
        }
        val onPrioritySelectListener = View.OnClickListener { view ->
            when(view.id) {
                R.id.rb_normal -> {
                    binding.priorityContainer.setHeaderLabel2Text("normal")
                    activityDetailsViewModel.taskPriorityLiveData.postValue(PriorityType.Normal)
                }
                R.id.rb_high -> {
                    binding.priorityContainer.setHeaderLabel2Text("high")
                    activityDetailsViewModel.taskPriorityLiveData.postValue(PriorityType.High)
                }
                R.id.rb_highest -> {
                    binding.priorityContainer.setHeaderLabel2Text("highest")
                    activityDetailsViewModel.taskPriorityLiveData.postValue(PriorityType.Highest)
                }
            }
        }
        binding.rbNormal.setOnClickListener(onPrioritySelectListener)
        binding.rbHigh.setOnClickListener(onPrioritySelectListener)
        binding.rbHighest.setOnClickListener(onPrioritySelectListener)
    }

    /**
     * The colour selector starts from the task's colour. The header circle shows the selected
     * colour, and each adapter click updates colorLiveData, whose observer moves the adapter's
     * highlight.
     */
    private fun initColorPickerSection() {
        binding.colorContainer.root = binding.contentRoot
        binding.colorContainer.setOnHeaderClickListener {
            binding.colorContainer.collapseWithTransition(animateBackground = true)
        }
        val task = activityDetailsViewModel.taskLiveData.value
        colorsViewModel.selectColor(task?.color)
        binding.colorContainer.setHeaderCircleView(colorsViewModel.selectedColor())
        val colorPickerAdapter = ColorPickerAdapter(colorsViewModel.originalColors)
        binding.colorPickerContainer.rvColors.adapter = colorPickerAdapter
        colorPickerAdapter.onClickListener = { color ->
            colorsViewModel.colorLiveData.value = color
            binding.colorContainer.setHeaderCircleView(colorsViewModel.selectedColor())
        }
        colorsViewModel.colorLiveData.observe(viewLifecycleOwner) { color: Int? ->
            colorPickerAdapter.setSelectedPosition(color)
        }
    }
	
    /**
     * Reminder section. It also wires the sound row, which passes the task to the shared sounds
     * view model before opening the sound options.
     */
    private fun initReminderSection() {

        binding.apply {

            selectSound.setOnClickListener {
                val currentTask = activityDetailsViewModel.taskLiveData.value
                currentTask?.let {
                    soundsViewModel.task = it
                }
                navigateToFragment(
                    R.id.activityDetailsFragment,
                    R.id.action_activityDetailsFragment_to_soundOptionFragment
                )
            }
        }

        // On the free plan, shows the upgrade dialog and stops. On Android 12 and later, turning
        // the reminder on without exact-alarm permission opens the system settings page for it,
        // and the reminder is still marked enabled. A WizardException in this block turns the
        // switch off and shows its message.
        binding.swReminder.setOnClickListener {

            val account = Account.currentAccount()
            val plan = account?.plan ?: DAL.getInstance().accountManager.getAuthorizedPlan()

            if (plan == Account.Plan.Free) {

                val appName = ApplicationUtil.string.appNamePro()
                val message = getString(R.string.add_reminder_payment_message, ApplicationUtil.string.advancedOrPremium())
                openDialog(appName, message)
                return@setOnClickListener
            }

            try {
                if (binding.swReminder.isChecked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

                    val alarmManager = requireActivity().getSystemService(Context.ALARM_SERVICE) as AlarmManager

                    // Exact alarms need the user's permission on Android 12 and later
                    if (!alarmManager.canScheduleExactAlarms()) {
                        val intent = Intent()
                        intent.action = Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM
                        requireActivity().startActivity(intent)
                    }
                }
                reminderViewModel.setAlarmEnabled(binding.swReminder.isChecked)
                reminderViewModel.isAlarmEnabledLiveData.postValue(binding.swReminder.isChecked)
            }
            catch (ex: WizardException) {
                binding.swReminder.isChecked = false
                ex.message?.let { message -> showDialog(requireContext(), message) }
            }
        }

        // The enabled state drives the switch, written only when different, and the reminder
        // panel. collapse on contentRoot is called only when the panel's expanded state does not
        // match the enabled flag.
        reminderViewModel.isAlarmEnabledLiveData.observe(viewLifecycleOwner) {
            val enabled = it ?: false

            if (binding.swReminder.isChecked != enabled)
                binding.swReminder.isChecked = enabled

            if (!binding.containerReminder.isExpanded() && enabled)
                binding.contentRoot.collapse(R.id.container_reminder)

            else if (binding.containerReminder.isExpanded() && !enabled)
                binding.contentRoot.collapse(R.id.container_reminder)
        }

        binding.toggleReminder.setOnClickListener {
            binding.containerReminder.collapse(R.id.content_container_reminder)
        }

        reminderViewModel.alarmLabelLiveData.observe(viewLifecycleOwner) {
            binding.let { binding ->
                binding.tvAlarm.text = it
            }
        }

        // Moving either alarm picker also enables the reminder. Hours and minutes are synced back
        // from the reminder view model, ignoring null.
        binding.npAlarmHours.setOnValueChangedListener { _, _, value ->
            reminderViewModel.alarmHoursLiveData.postValue(value)
            reminderViewModel.isAlarmEnabledLiveData.postValue(true)
        }

        reminderViewModel.alarmHoursLiveData.observe(viewLifecycleOwner) {

            if (it != null && binding.npAlarmHours.value != it)
                binding.npAlarmHours.value = it
        }

        reminderViewModel.alarmHoursLabelLiveData.observe(viewLifecycleOwner) {

            binding.tvLabelAlarmHours.text = it
        }

        binding.npAlarmMinutes.setOnValueChangedListener { _, _, value ->
            reminderViewModel.alarmMinutesLiveData.postValue(value)
            reminderViewModel.isAlarmEnabledLiveData.postValue(true)
        }

        reminderViewModel.alarmMinutesLiveData.observe(viewLifecycleOwner) {

            if (it != null && binding.npAlarmMinutes.value != it) {
                binding.npAlarmMinutes.value = it
            }
        }
    }

    /**
     * The calendar picker row shows only for new tasks. The switch follows
     * isAddedToGoogleCalendar; when that value changes to true and the device is online, the task
     * is added to the calendar right away.
     */
    private fun initGoogleCalendarSection() {
        binding.selectCalendarDivider.setVisibility(if (activityDetailsViewModel.isNewTask()) View.VISIBLE else View.GONE)
        binding.selectGoogleCalendarContainer.setVisibility(if (activityDetailsViewModel.isNewTask()) View.VISIBLE else View.GONE)
        binding.selectGoogleCalendarContainer.setOnClickListener(View.OnClickListener {
            calendarViewModel.setSelectCalendarForTask(activityDetailsViewModel.taskLiveData.value)
            navigateToFragment(R.id.activityDetailsFragment,
                R.id.action_activityDetailsFragment_to_selectCalendarFragment)
        })
        activityDetailsViewModel.isAddedToGoogleCalendar.observe(viewLifecycleOwner,
            androidx.lifecycle.Observer { addToGoogleCalendar: Boolean? ->
                val value = addToGoogleCalendar ?: false
                if (binding.swGoogleCalendar.isChecked != value) {
                    binding.swGoogleCalendar.setChecked(value)
                    if (value && InternetUtils.internetOnAvailable()) activityDetailsViewModel.addToGoogleCalendar(
                        this)
                }
            })
        // Tapping the switch records the choice. Turning it on needs a set time: without one, a
        // dialog asks for it and nothing is added. A WizardException unchecks the switch and shows
        // its message.
        binding.swGoogleCalendar.setOnClickListener(View.OnClickListener {
            try {
                activityDetailsViewModel.setCalendarEnabled(binding.swGoogleCalendar.isChecked)
                if (binding.swGoogleCalendar.isChecked) {
                    if (!activityDetailsViewModel.checkIfTimeSet()) showDialog(requireContext(),
                        getString(R.string.please_set_the_time_in_order_to_sync_with_the_google_calendar)) else activityDetailsViewModel.addToGoogleCalendar(
                        this)
                }
            } catch (ex: WizardException) {
                binding.swGoogleCalendar.setChecked(false)
                ex.message?.let { message -> showDialog(requireContext(), message) }
            }
        })
    }

    /**
     * An OK result carrying a non-null account name in its extras is passed to
     * setGoogleAccountName. A cancelled result from any request turns calendar sync off, and other
     * results are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request codes 3 and 2 both return the chosen Google account name
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_AUTHORIZATION) {
            if (data != null && data.extras != null) {
                val accountName = data.extras!!.getString(AccountManager.KEY_ACCOUNT_NAME)
                if (accountName != null) {
                    activityDetailsViewModel.setGoogleAccountName(this, accountName)
                }
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_ACCOUNT_PICKER) {
            if (data != null && data.extras != null) {
                val accountName = data.extras!!.getString(AccountManager.KEY_ACCOUNT_NAME)
                if (accountName != null) {
                    activityDetailsViewModel.setGoogleAccountName(this, accountName)
                }
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            activityDetailsViewModel.setCalendarEnabled(false)
        }
    }

    /**
     * Closes the time, frequency and repetition sections except the one given, so opening one of
     * them leaves the others closed.
     */
    private fun closeAllSection(besides: View?) {

        if (besides !=  binding.containerTime)
            binding.containerTime.closeSection(true)

        if (besides !=  binding.containerFrequency)
            binding.containerFrequency.closeSection(true)

        if (besides !=  binding.containerRepetition)
            binding.containerRepetition.closeSection(true)
    }

    /**
     * The menu resource comes from the view model, so the items shown depend on the screen's mode.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(activityDetailsViewModel.menuResourceId, menu)
    }

    /**
     * Done checks plan limits before saving and does nothing without a task; Cancel goes back.
     * Every item is reported as handled.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {

            R.id.done -> {
                activityDetailsViewModel.taskLiveData.value?.let { checkAccountStatus(it) }
            }

            R.id.cancel -> navController?.navigateUp()
        }
        return true
    }

    /**
     * Edits to existing tasks and tasks on paid plans save directly. New tasks on the free plan go
     * through checkActivitiesSize. Habits and other recurring items use the routines limit, each
     * with its own count, and one-time tasks use the activity limit.
     */
    private fun checkAccountStatus(task: Task) {

        if (task.objectId == 0L) {

            val account = Account.currentAccount()
            val plan = account?.plan ?: DAL.getInstance().accountManager.getAuthorizedPlan()

            // New tasks on the free plan are limited in number
            if (plan == Account.Plan.Free) {

                when {
                    activityDetailsViewModel.isRecurring -> {

                        if (task.type == "Habit")
                            this.checkActivitiesSize(numberOfFreeItems(LimitedItemsType.ROUTINES), habitsCount)
                        else
                            this.checkActivitiesSize(numberOfFreeItems(LimitedItemsType.ROUTINES), recurringCount)
                    }
                    else -> {
                        this.checkActivitiesSize(numberOfFreeItems(LimitedItemsType.ACTIVITY), todoCount)
                    }
                }
            }
            else
                this.doneClick()
        }
        else
            this.doneClick()
    }

    /**
     * Saves when itemsCount is under the limit; at or over the limit, shows the upgrade dialog.
     * Example: with a limit of 5, a count of 5 blocks and a count of 4 saves.
     */
    private fun checkActivitiesSize(limit: Int, itemsCount: Int) {

        if (itemsCount >= limit) {

            val appName = ApplicationUtil.string.advancedOrPremium()
            val message = "To set more than $limit Activities please upgrade to $appName account"
            openDialog(appName, message)
        }
        else
            this.doneClick()
    }

    /**
     * Saves through the details view model. Recurring tasks pass the selector's count, days, type,
     * months and interval. The frequency count is passed for the weekly, monthly, periodic,
     * specific-days and yearly types, 1 when unset, and 0 otherwise. One-time tasks pass the to-do
     * date. Both pass reminder, calendar, priority (Normal by default) and colour. The callback
     * sends done analytics and navigates. WizardException messages are shown in a dialog.
     */
    private fun doneClick() {

        try {
            if (activityDetailsViewModel.isRecurring) {
                activityDetailsViewModel.save(
                    context,
                    null,
                    recurringSelectorViewModel.getRepeatCount(),
                    recurringSelectorViewModel.getRepeatDays(),
                    recurringSelectorViewModel.getRepeatType(),
                    recurringSelectorViewModel.getRepeatMonths(),
                    recurringSelectorViewModel.getRepetitionInterval(),
                    reminderViewModel.isReminderEnabled(),
                    reminderViewModel.getReminderInterval(),
                    activityDetailsViewModel.isGoogleCalendarEnabled,
                    if (binding.inRecurring.rbWeekly.isChecked || binding.inRecurring.rbMonthly.isChecked ||
                        binding.inRecurring.rbPeriodic.isChecked || binding.inRecurring.rbSpecificDays.isChecked ||
                        binding.inRecurring.rbYearly.isChecked) activityDetailsViewModel.frequencyRepetitionCount.value
                        ?: 1
                    else 0,
                    activityDetailsViewModel.taskPriorityLiveData.value ?: PriorityType.Normal,
                    colorsViewModel.selectedColorToSave()
                ) {
                    endAnalytics()
                    backStack()
                }
            } else {
                activityDetailsViewModel.save(
                    requireContext(),
                    toDoSelectorViewModel.dateLiveData.value,
                    isReminderEnabled = reminderViewModel.isReminderEnabled(),
                    reminderInterval = reminderViewModel.getReminderInterval(),
                    isAddedToGoogleCalendar = activityDetailsViewModel.isGoogleCalendarEnabled,
                    taskPriority = activityDetailsViewModel.taskPriorityLiveData.value ?: PriorityType.Normal,
                    taskColor = colorsViewModel.selectedColorToSave()
                ) {
                    endAnalytics()
                    backStack()
                }
            }
        }
        catch (ex: WizardException) {
            ex.message?.let { message -> showDialog(requireContext(), message) }
        }
    }
	
    /**
     * During onboarding with a temporary username, sets where to land after sign-up and opens
     * sign-up. Otherwise, the first activity or the first morning routine switches the bottom tab.
     * Adding a routine selects the current tab again, and any other state pops this screen.
     */
    private fun backStack() {
        if (onBoardingViewModel.isOnBoardingProcess()) {
            if (PrefManager.getTempUsername()?.isNotEmpty() == true) {
                if (activityDetailsViewModel.state == ActivityDetailState.FIRST_ACTIVITY) {
                    if (ApplicationUtil.flavor == "SuccessWizard") {
                        onBoardingViewModel.setFinalDestinationId(R.id.habits_routines_fragment)
                    } else {
                        onBoardingViewModel.setFinalDestinationId(R.id.navigation_activities)
                    }
                } else {
                    onBoardingViewModel.setFinalDestinationId(R.id.navigation_today)
                }
                navigateToFragment(
                    R.id.activityDetailsFragment,
                    R.id.action_activityDetailsFragment_to_signUpFragment
                )
                return
            }
        }
        if (activityDetailsViewModel.state == ActivityDetailState.FIRST_ACTIVITY) {
            if (ApplicationUtil.flavor == "SuccessWizard") {
                getMainActivity()?.binding?.navView?.selectedItemId = R.id.habits_routines_fragment
            } else {
                getMainActivity()?.binding?.navView?.selectedItemId = R.id.navigation_activities
            }
        } else if (activityDetailsViewModel.state == ActivityDetailState.FIRST_MORNING_ROUTINE) {
            getMainActivity()?.binding?.navView?.selectedItemId = R.id.navigation_today
        } else if (activityDetailsViewModel.state == ActivityDetailState.ADD_ROUTINE) {
            // Reselect the current tab
            val itemId = getMainActivity()?.binding?.navView?.selectedItemId
            if (itemId != null) {
                getMainActivity()?.binding?.navView?.selectedItemId = itemId
            }
        } else {
            navController?.popBackStack()
        }
    }

    /**
     * Logs a subscription_impression event through Singular with the message and this screen's
     * name. It then shows a dialog whose OK opens the upgrade account page, passing both account
     * status actions and the same bundle.
     */
    private fun openDialog(title: String, message: String) {
        val bundle = bundleOf(
            "triggered_by" to "$message",
            "previous_screen" to screenEventName
        )
        val data = JSONObject().apply {
            put("layout", "Upgrade Account Popup")
            put("triggered_by", bundle.getString("triggered_by"))
            put("previous_screen", bundle.getString("previous_screen"))
        }

        Singular.eventJSON("subscription_impression", data)
        val builder: AlertDialog.Builder = AlertDialog.Builder(
            ContextThemeWrapper(requireContext(), R.style.AlertDialogCustom)
        )
        builder.setTitle(title)
        builder.setMessage(message)

        builder.setPositiveButton(getText(R.string.ok)) { _, _ ->
            openUpgradeAccountPage(
                R.id.activityDetailsFragment,
                R.id.action_activityDetailsFragment_to_accountStatusFragment,
                R.id.action_activityDetailsFragment_to_accountStatusNewFragment,
                bundle
            )
        }

        val dialog: AlertDialog = builder.create()
        dialog.show()
    }

    /**
     * Clears the held bitmap in both view models when the fragment detaches, so a later opening of
     * the screen starts without this task's image.
     */
    override fun onDetach() {
        activityDetailsViewModel.setBitmap(null)
        filesViewModel.bitmapLiveData.postValue(null)
        super.onDetach()
    }
	
	
	/**
	 * Request codes matched in onActivityResult for the account picker and authorization results.
	 */
	companion object {
		private const val REQUEST_ACCOUNT_PICKER = 2
		private const val REQUEST_AUTHORIZATION = 3
	}
}
