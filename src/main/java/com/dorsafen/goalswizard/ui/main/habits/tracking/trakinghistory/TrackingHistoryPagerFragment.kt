/*
 * Renders one page of a habit's tracking history, identified by `position` and read from an
 * activity-scoped `TrackingHistoryViewModel` that other pages share. `onViewCreated` subscribes to
 * a set of LiveData signals; each handler ignores a null payload and pulls this page's values from
 * the ViewModel by `position`. The name signal picks one of two modes. With a numerical target,
 * the page shows today's value and target, and a dialog edits the value. Otherwise it shows a time
 * log, whose hour/minute pickers write back to the task and occurrence and save them. `dataSource`
 * delivers week, month and year lists to three adapters, and the week/month/year tabs choose which
 * one is visible through `rvSelectedItem`.
 */
package com.dorsafen.goalswizard.ui.main.habits.tracking.trakinghistory

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.activityViewModels
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.FragmentPagerHistoryTrackingBinding
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.ui.main.today.timekeeper.TimekeeperUnitType
import com.dorsafen.goalswizard.wizard.convertDpToPixel
import com.dorsafen.goalswizard.wizard.decimal
import com.dorsafen.goalswizard.wizard.decimalTrackHabit
import com.dorsafen.goalswizard.wizard.getTimeSpentTimeLogShort
import com.dorsafen.goalswizard.wizard.removeTime
import com.dorsafen.goalswizard.wizard.toStringFormat
import com.dorsafen.goalswizard.wizard.database.models.Task
import com.dorsafen.goalswizard.wizard.database.models.TaskOccurrence
import java.util.Date

class TrackingHistoryPagerFragment : BaseFragment(false) {

    /**
     * Scoped to the activity, so this page and the host work on the same ViewModel instance. Each
     * call passes `position` to select this page's data.
     */
    private val trackingHistoryViewModel: TrackingHistoryViewModel by activityViewModels()
    /**
     * Index of this page's habit in the ViewModel. It is read from the arguments in
     * `onViewCreated` and stays 0 before that.
     */
    private var position: Int = 0
    /**
     * When true, the start-activity button stays hidden even in time-log mode.
     */
    private var fromTimeKeeper: Boolean = false
    /**
     * The visible tab, one of `LAST_WEEK`, `LAST_MONTH` or `LAST_YEAR`. The `setMaxValue` observer
     * reads it so the max label matches the tab on screen.
     */
    private var rvSelectedItem: Int = LAST_WEEK

    /**
     * Created in `onViewCreated`, so they are null before then. The tab-filling methods therefore
     * call them with `?.`.
     */
    private var weekItemAdapter: TrackingHistoryItemAdapter? = null
    private var monthItemAdapter: TrackingHistoryItemAdapter? = null
    private var yearItemAdapter: TrackingHistoryItemAdapter? = null
    /**
     * These colours and shapes are loaded once in `onViewCreated` and applied by
     * `setBackgroundAndTextColor`.
     */
    private var unselectedColor = 0
    private var selectedColor = 0
    private var unselectedBackground: Drawable? = null
    private var selectedBackground: Drawable? = null

    /**
     * Queried from the ViewModel on every access, so it follows the current target. It selects
     * whole-number versus decimal display and is passed to the dialog.
     */
    private val targetCount: Double
        get() = trackingHistoryViewModel.getNumericalTarget(position)

    private var _binding: FragmentPagerHistoryTrackingBinding? = null
    /**
     * Non-null only between `onCreateView` and `onDestroyView`. Any access outside that window
     * throws.
     */
    private val binding: FragmentPagerHistoryTrackingBinding get() = _binding!!

    companion object {
        private const val POSITION = "position"
        const val LAST_WEEK = 0
        const val LAST_MONTH = 1
        const val LAST_YEAR = 2

        /**
         * The arguments carry both values, and `onViewCreated` reads them back with the same keys.
         * The "from_timekeeper" key is a literal in both places.
         */
        fun newInstance(position: Int, fromTimeKeeper: Boolean): TrackingHistoryPagerFragment {
            val args = Bundle()
            args.putInt(POSITION, position)
            args.putBoolean("from_timekeeper", fromTimeKeeper)
            val fragment = TrackingHistoryPagerFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentPagerHistoryTrackingBinding.inflate(inflater, container, false)

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding keeps the fragment from holding the destroyed view hierarchy while
        // it waits in the back stack.
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // With no arguments the page falls back to position 0 and fromTimeKeeper false.
        position = arguments?.getInt(POSITION) ?: 0
        fromTimeKeeper = arguments?.getBoolean("from_timekeeper") ?: false
        unselectedColor = ContextCompat.getColor(requireContext(), R.color.track_habit_unselected_text_color)
        selectedColor = ContextCompat.getColor(requireContext(), R.color.track_habit_selected_text_color)
        unselectedBackground = ContextCompat.getDrawable(requireContext(), R.drawable.tracking_history_period_unselected_shape)
        selectedBackground = ContextCompat.getDrawable(requireContext(), R.drawable.tracking_history_period_selected_shape)

        // Item widths are derived from the screen width minus the 32dp horizontal padding
        val width = (activity?.resources?.displayMetrics?.widthPixels ?: 0) -
                convertDpToPixel(32f, requireContext()).toInt()
        // Example: a 1080 px screen at density 3 loses 96 px, leaving 984. That gives a week item
        // of 984/7 = 140, a month item of 984/33 = 29 and a year item of 984/13.9 = 70 after
        // truncation.
        val weekItemWidth = width / 7
        val monthItemWidth = width / 33
        val yearItemWidth = (width / 13.9).toInt()

        weekItemAdapter = TrackingHistoryItemAdapter(weekItemWidth, LAST_WEEK)
        binding.includeTrackingHistoryWeek.trackingHistoryItemWeekRv.adapter = weekItemAdapter

        monthItemAdapter = TrackingHistoryItemAdapter(monthItemWidth, LAST_MONTH)
        binding.includeTrackingHistoryMonth.trackingHistoryItemMonthRv.adapter = monthItemAdapter

        yearItemAdapter = TrackingHistoryItemAdapter(yearItemWidth, LAST_YEAR)
        binding.includeTrackingHistoryYear.trackingHistoryItemYearRv.adapter = yearItemAdapter


        // The payload only acts as a trigger. The data comes from the ViewModel for this
        // `position`, and this handler decides between numeric-target mode and time-log mode.
        trackingHistoryViewModel.setNameTrackingHistory.observe(
            viewLifecycleOwner
        ) {
            it?.let { _ ->
                val hasNumericalTarget = trackingHistoryViewModel.hasNumericalTarget(position)
                binding.apply {
                    targetItemContainer.isVisible = hasNumericalTarget
                    timeLogContainer.isVisible = !hasNumericalTarget
                    // The start button appears only in time-log mode and only when the page was
                    // not opened from the timekeeper.
                    actionStartActivity.isVisible = !hasNumericalTarget && !fromTimeKeeper
                }

                val nameTrackingHistory = trackingHistoryViewModel.getTrackingHistoryName(position)
                binding.labelNameTrackingHistoryItem.text = nameTrackingHistory
                if (!hasNumericalTarget) {
                    // Time-log views are filled only in time-log mode, because numeric mode keeps
                    // them hidden.
                    initTimeLog(position)
                }
            }
        }

        trackingHistoryViewModel.updateTimeLogTrackingHistory.observe(
            viewLifecycleOwner
        ) {
            // The pair's first element is a page position, so only the matching page reacts to the
            // updated occurrence.
            if (it != null && it.first == position) {
                occurrenceTimeLog(it.second)
            }
        }

        trackingHistoryViewModel.setTodayDate.observe(
            viewLifecycleOwner
        ) {
            it?.let { date ->
                val today = "${getString(R.string.today)} | $date"
                binding.labelDateTrackingHistoryItem.text = today
            }
        }

        trackingHistoryViewModel.setTarget.observe(
            viewLifecycleOwner
        ) {
            it?.let { _ ->
                var target = trackingHistoryViewModel.getTargetTrackingHistory(position)
                try {
                    // A target containing "h", "m" or "s" is taken as an already-formatted
                    // duration and shown unchanged. Any other text is parsed and reformatted with
                    // `decimal`, and empty text stays empty. If parsing throws, the raw target is
                    // still shown.
                    if (!(target.contains("h") || target.contains("m") || target.contains("s"))) {
                        target = if (target.isNotEmpty()) decimal(target.toDouble()) else ""
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                binding.targetTrackingHistoryItem.text = target
            }
        }

        trackingHistoryViewModel.setMaxValue.observe(
            viewLifecycleOwner
        ) {
            it?.let {
                // Passing `rvSelectedItem` keeps the max label in step with the tab currently
                // visible.
                val maxValue = trackingHistoryViewModel.getMaxValueString(position, rvSelectedItem)
                binding.historyTarget.text = maxValue
            }
        }

        trackingHistoryViewModel.setPercentHistoryItem.observe(
            viewLifecycleOwner
        ) {
            it?.let {
                val percent = trackingHistoryViewModel.getPercentHistoryItem(position)
                (binding.trackingHistoryItemPercentContainer.layoutParams as ConstraintLayout.LayoutParams)
                    .matchConstraintPercentWidth = percent
                binding.trackingHistoryItemPercentContainer.requestLayout()
            }
        }

        trackingHistoryViewModel.setValueToday.observe(
            viewLifecycleOwner
        ) {
            it?.let { _ ->
                val value = trackingHistoryViewModel.getTodayOccurrenceDailyResult(position)
                // Targets above 10 show the value as a truncated whole number, so 12.7 becomes
                // "12". Smaller targets keep the `decimalTrackHabit` formatting.
                binding.valueTrackingHistoryItem.text = if (targetCount > 10.0) value.toLong().toString() else decimalTrackHabit(
                    value)
            }
        }

        trackingHistoryViewModel.dataSource.observe(
            viewLifecycleOwner
        ) { models ->
            models?.let {
                // The progress bar hides as soon as the list has any entry, even one for another
                // page, while an empty list leaves it showing. Each entry whose first element
                // equals `position` is passed to `updateData`.
                for (item in models) {
                    binding.trackingHistoryProgressBar.visibility = View.GONE
                    if (item.first == position) {
                        updateData(item.second)
                    }
                }
            }
        }

        binding.targetItemContainer.setOnClickListener {
            openDialog()
        }

        // Tapping today's row opens the dialog only in numeric mode. In time-log mode the pickers
        // handle editing instead.
        binding.trackingHistoryTodayItemContainer.setOnClickListener {
            if (trackingHistoryViewModel.hasNumericalTarget(position)) {
                openDialog()
            }
        }

        binding.trackingHistoryLastWeek.setOnClickListener {
            setRVSelectedItem(LAST_WEEK)
        }

        binding.trackingHistoryLastMonth.setOnClickListener {
            setRVSelectedItem(LAST_MONTH)
        }

        binding.trackingHistoryLastYear.setOnClickListener {
            setRVSelectedItem(LAST_YEAR)
        }

        // Starts on the week tab, which also fills the max label before any `setMaxValue` signal
        // arrives.
        setRVSelectedItem(LAST_WEEK)
    }

    /**
     * Collects the name, a "Today , MMM dd" label, the target and today's value, then shows the
     * dialog on the main activity's fragment manager. A saved value is persisted through
     * `saveTaskOccurrence(position, newValue)`, and cancelling changes nothing. If
     * `getMainActivity` returns null, no dialog appears.
     */
    private fun openDialog() {
        val name = trackingHistoryViewModel.getTrackingHistoryName(position)
        val date = "${getString(R.string.today)} , ${removeTime(Date())?.toStringFormat("MMM dd")}"
        val target = trackingHistoryViewModel.getTargetTrackingHistory(position)
        val initValue = trackingHistoryViewModel.getTodayOccurrenceDailyResult(position)

        getMainActivity()?.let {
            val transaction = it.supportFragmentManager.beginTransaction()
            TrackingHistoryDialog(
                name,
                date,
                target,
                targetCount,
                initValue,
                object : TrackingHistoryTodayChangeListener {
                    override fun onSave(newValue: Double) {
                        trackingHistoryViewModel.saveTaskOccurrence(position, newValue)
                    }

                    override fun onCancel() {
                    }
                }).show(transaction, "TrackingHistoryDialog")
        }
    }

    /**
     * Styles the tabs first, then hides all three lists and shows only the chosen one. Any value
     * other than the three constants leaves all lists hidden, though the max label is still
     * refreshed for that value.
     */
    private fun setRVSelectedItem(positionTab: Int) {
        rvSelectedItem = positionTab
        setBackgroundAndTextColor()
        binding.apply {
            includeTrackingHistoryWeek.root.visibility = View.GONE
            includeTrackingHistoryMonth.root.visibility = View.GONE
            includeTrackingHistoryYear.root.visibility = View.GONE
            when (positionTab) {
                LAST_WEEK -> includeTrackingHistoryWeek.root.visibility = View.VISIBLE
                LAST_MONTH -> includeTrackingHistoryMonth.root.visibility = View.VISIBLE
                LAST_YEAR -> includeTrackingHistoryYear.root.visibility = View.VISIBLE
            }
        }
        val maxValue = trackingHistoryViewModel.getMaxValueString(position, positionTab)
        binding.historyTarget.text = maxValue
    }

    /**
     * Exactly one tab gets the selected colour and shape. An unknown `rvSelectedItem` leaves the
     * current styling untouched.
     */
    private fun setBackgroundAndTextColor() {
        when (rvSelectedItem) {
            LAST_WEEK -> {
                binding.trackingHistoryLastWeek.setTextColor(selectedColor)
                binding.trackingHistoryLastMonth.setTextColor(unselectedColor)
                binding.trackingHistoryLastYear.setTextColor(unselectedColor)
                binding.trackingHistoryLastWeek.background = selectedBackground
                binding.trackingHistoryLastMonth.background = unselectedBackground
                binding.trackingHistoryLastYear.background = unselectedBackground
            }
            LAST_MONTH -> {
                binding.trackingHistoryLastWeek.setTextColor(unselectedColor)
                binding.trackingHistoryLastMonth.setTextColor(selectedColor)
                binding.trackingHistoryLastYear.setTextColor(unselectedColor)
                binding.trackingHistoryLastWeek.background = unselectedBackground
                binding.trackingHistoryLastMonth.background = selectedBackground
                binding.trackingHistoryLastYear.background = unselectedBackground
            }
            LAST_YEAR -> {
                binding.trackingHistoryLastWeek.setTextColor(unselectedColor)
                binding.trackingHistoryLastMonth.setTextColor(unselectedColor)
                binding.trackingHistoryLastYear.setTextColor(selectedColor)
                binding.trackingHistoryLastWeek.background = unselectedBackground
                binding.trackingHistoryLastMonth.background = unselectedBackground
                binding.trackingHistoryLastYear.background = selectedBackground
            }
        }
    }

    private fun initTimeLog(position: Int) {
        val occurrence = trackingHistoryViewModel.getSelectedTrackingHistoryOccurrence(position)
        occurrenceTimeLog(occurrence)
    }

    /**
     * A null occurrence yields zero duration and time and hidden pickers. It also yields `taskId`
     * 0, which makes both picker toggles do nothing. `task.duration` is in minutes and is
     * multiplied by 60 to get seconds, matching `timeSpent`; for example, 90 minutes gives 5400.
     * This method runs on every update, so pickers and click listeners are bound again each time.
     */
    private fun occurrenceTimeLog(occurrence: TaskOccurrence?) {

        val task = occurrence?.task

        val plannedDurationText = getTimeSpentTimeLogShort((task?.duration?.toDouble() ?: 0.0) * 60)
        val duration = occurrence?.task?.duration ?: 0
        val plannedDurationPickerTime = occurrence?.task?.duration ?: 0
        val timeSpent: Double = trackingHistoryViewModel.getTimeSpent(occurrence)
        val taskId: Long = occurrence?.task?.objectId ?: 0

        // Picker open state is kept on the task object itself, so it survives rebinding for as
        // long as the same object is passed in.
        binding.timeSpentPickerContainer.isVisible =  task?.showTimeSpentPicker ?: false
        binding.plannedDurationPickerContainer.isVisible =  task?.showPlannedDurationPicker ?: false

        binding.imageViewPlannedDuration.isVisible = plannedDurationText.isEmpty()
        binding.labelPlannedDurationTime.text = plannedDurationText
        binding.imageViewTimeSpent.isVisible = timeSpent == 0.0
        binding.labelValueTimeLogItem.text = getTimeSpentTimeLogShort(timeSpent)

        // Opening one picker always closes the other. Both the view and the task flag are updated
        // so they stay in agreement.
        binding.actionPlannedDurationContainer.setOnClickListener {
            if (taskId != 0L) {
                task?.showTimeSpentPicker = false
                binding.timeSpentPickerContainer.isVisible = false
                val show = task?.showPlannedDurationPicker ?: false
                task?.showPlannedDurationPicker = !show
                binding.plannedDurationPickerContainer.isVisible = !show
            }
        }

        binding.actionTimeSpentContainer.setOnClickListener {
            if (taskId != 0L) {
                task?.showPlannedDurationPicker = false
                binding.plannedDurationPickerContainer.isVisible = false
                val show = task?.showTimeSpentPicker ?: false
                task?.showTimeSpentPicker = !show
                binding.timeSpentPickerContainer.isVisible = !show
            }
        }

        binding.actionStartActivity.setOnClickListener {
            trackingHistoryViewModel.openTimekeeperPage(position)
        }

        // The planned picker takes minutes from the task, while the time-spent picker takes
        // seconds from the ViewModel.
        timePickerPlannedDuration(plannedDurationPickerTime, task)
        timePickerTimeSpent(timeSpent, occurrence)
        setViewBackgroundPercent(duration, timeSpent)
    }

    /**
     * Splits minutes into hours and minutes, so 135 becomes 2 and 15. The local variables are
     * captured by both listeners, so each tick combines the changed field with the last value of
     * the other. The task is then rewritten and saved immediately.
     */
    private fun timePickerPlannedDuration(time: Int, task: Task?) {
        var hoursP = if (time >= 60) time / 60 else 0
        var minutesP = if (time > 0) time % 60 else 0

        binding.npHoursPlannedDuration.apply {
            wrapSelectorWheel = false
            minValue = 0
            maxValue = 23
            value = hoursP
        }

        binding.npHoursPlannedDuration.setOnValueChangedListener { _, _, newVal ->
            hoursP = newVal
            task?.duration = hoursP * 60 + minutesP
            binding.labelPlannedDurationTime.text = getTimeSpentTimeLogShort((task?.duration?.toDouble() ?: 0.0) * 60)
            trackingHistoryViewModel.saveTask(task)
            // The empty-duration icon appears whenever the duration is zero or less.
            binding.imageViewPlannedDuration.isVisible = (task?.duration ?: 0) <= 0
        }

        binding.npMinutesPlannedDuration.apply {
            wrapSelectorWheel = false
            minValue = 0
            maxValue = 59
            value = minutesP
        }

        binding.npMinutesPlannedDuration.setOnValueChangedListener { _, _, newVal ->
            minutesP = newVal
            task?.duration = hoursP * 60 + minutesP
            binding.labelPlannedDurationTime.text = getTimeSpentTimeLogShort((task?.duration?.toDouble() ?: 0.0) * 60)
            trackingHistoryViewModel.saveTask(task)
            binding.imageViewPlannedDuration.isVisible = (task?.duration ?: 0) <= 0
        }
    }

    /**
     * Splits seconds into whole hours and leftover minutes and drops any remaining seconds, so
     * 5400 becomes 1 and 30, and 59 becomes 0 and 0. Like the planned picker, each change saves
     * right away through `setTimeSpent`.
     */
    private fun timePickerTimeSpent(timeSpent: Double, occurrence: TaskOccurrence?) {
        var hoursS = if (timeSpent >= 3600) (timeSpent / 3600).toInt() else 0
        var minutesS = if (timeSpent >= 60) ((timeSpent % 3600) / 60).toInt() else 0

        binding.npHoursTimeSpent.apply {
            wrapSelectorWheel = false
            minValue = 0
            maxValue = 23
            value = hoursS
        }
        binding.npHoursTimeSpent.setOnValueChangedListener { _, _, newVal ->
            hoursS = newVal
            setTimeSpent(hoursS, minutesS, occurrence)
        }

        binding.npAlarmMinutesTimeSpent.apply {
            wrapSelectorWheel = false
            minValue = 0
            maxValue = 59
            value = minutesS
        }

        binding.npAlarmMinutesTimeSpent.setOnValueChangedListener { _, _, newVal ->
            minutesS = newVal
            setTimeSpent(hoursS, minutesS, occurrence)
        }
    }

    /**
     * Stores hours and minutes as a seconds string in `result`, so 1h 30m becomes "5400". An empty
     * unit is filled with `TIMER` when time is positive and `STOPWATCH` when it is zero, while an
     * existing unit is kept. The result is then read back for display, and the bar ratio uses the
     * ViewModel's duration for this position before the occurrence is saved.
     */
    private fun setTimeSpent(hours: Int, minutes: Int, occurrence: TaskOccurrence?) {
        val time = (hours * 60 + minutes) * 60
        occurrence?.result = "$time"
        if (occurrence?.unit.isNullOrEmpty()) {
            occurrence?.unit = if (time > 0) TimekeeperUnitType.TIMER.value else TimekeeperUnitType.STOPWATCH.value
        }

        val result =
            if (occurrence?.result.isNullOrEmpty()) "${occurrence?.task?.targetValue}"
            else "${occurrence?.result}"

        val timeSpent = if (result.isNotEmpty()) result.toDouble() else 0.0

        binding.labelValueTimeLogItem.text = getTimeSpentTimeLogShort(timeSpent)
        binding.imageViewTimeSpent.isVisible = timeSpent == 0.0

        val duration = trackingHistoryViewModel.getDuration(position)

        setViewBackgroundPercent(duration, timeSpent)
        trackingHistoryViewModel.saveTaskOccurrence(occurrence)
    }

    /**
     * Ratio is seconds spent divided by planned seconds. For example, 5400 s against a 60-minute
     * duration gives 1.5, which is capped at 1 and drawn with the "more than one" shape. Zero
     * duration gives 0.
     */
    private fun setViewBackgroundPercent(duration: Int, timeSpent: Double) {
        val viewPercent = if (duration > 0) (timeSpent / (duration * 60)).toFloat()
        else 0.0f

        val percent = if (viewPercent > 1) {
            binding.timeLogItemPercent.background =
                ContextCompat.getDrawable(
                    requireContext(),
                    R.drawable.time_log_percent_more_than_one_view_background_shape
                )
            1f
        } else {
            binding.timeLogItemPercent.background =
                ContextCompat.getDrawable(
                    requireContext(),
                    R.drawable.time_log_percent_view_background_shape
                )
            viewPercent
        }

        (binding.timeLogItemPercentContainer.layoutParams as ConstraintLayout.LayoutParams)
            .matchConstraintPercentWidth = percent
        binding.timeLogItemPercentContainer.requestLayout()
    }

    /**
     * Sends each entry to its tab by type. If a type repeats, the later entry overwrites the
     * earlier one.
     */
    private fun updateData(models: List<Pair<TrackingHistoryType, TrackingHistoryModel>>) {
        for (item in models) {
            when (item.first) {
                TrackingHistoryType.Week -> {
                    weekTub(item.second)
                }
                TrackingHistoryType.Month -> {
                    monthTub(item.second)
                }
                TrackingHistoryType.Year -> {
                    yearTub(item.second)
                }
            }
        }
    }

    /**
     * Loads the week list and scrolls to its last item, or to 0 when the list is empty. It then
     * fills the totals row with the "last week" label and the model's values.
     */
    private fun weekTub(model: TrackingHistoryModel) {
        val itemList = model.itemList
        weekItemAdapter?.setData(itemList)
        val position = if (itemList.isNotEmpty()) itemList.size - 1 else 0
        binding.includeTrackingHistoryWeek.trackingHistoryItemWeekRv.scrollToPosition(position)

        binding.includeTrackingHistoryWeek.includeTotalWeek.apply {
            labelTrackingHistoryItemLastPeriod.text = getText(R.string.last_week)
            labelTrackingHistoryItemLastPeriodValue.text = model.lastPeriodValue
            labelTrackingHistoryItemTotalProgressValue.text = model.totalProgressValue
            labelTrackingHistoryItemTotalProgress.visibility = View.VISIBLE
        }
    }

    /**
     * Same steps as `weekTub`, using the month list, adapter and "last month" label.
     */
    private fun monthTub(model: TrackingHistoryModel) {
        val itemList = model.itemList
        monthItemAdapter?.setData(itemList)
        val position = if (itemList.isNotEmpty()) itemList.size - 1 else 0
        binding.includeTrackingHistoryMonth.trackingHistoryItemMonthRv.scrollToPosition(position)

        binding.includeTrackingHistoryMonth.includeTotalMonth.apply {
            labelTrackingHistoryItemLastPeriod.text = getText(R.string.last_month)
            labelTrackingHistoryItemLastPeriodValue.text = model.lastPeriodValue
            labelTrackingHistoryItemTotalProgressValue.text = model.totalProgressValue
            labelTrackingHistoryItemTotalProgress.visibility = View.VISIBLE
        }
    }

    /**
     * Same steps as `weekTub`, using the year list, adapter and "last year" label.
     */
    private fun yearTub(model: TrackingHistoryModel) {
        val itemList = model.itemList
        yearItemAdapter?.setData(itemList)
        val position = if (itemList.isNotEmpty()) itemList.size - 1 else 0
        binding.includeTrackingHistoryYear.trackingHistoryItemYearRv.scrollToPosition(position)

        binding.includeTrackingHistoryYear.includeTotalYear.apply {
            labelTrackingHistoryItemLastPeriod.text = getText(R.string.last_year)
            labelTrackingHistoryItemLastPeriodValue.text = model.lastPeriodValue
            labelTrackingHistoryItemTotalProgressValue.text = model.totalProgressValue
            labelTrackingHistoryItemTotalProgress.visibility = View.VISIBLE
        }
    }
}
