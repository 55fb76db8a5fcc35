/*
 * Shows a list of recurring tasks. Each row holds the task's details and a stats panel for the
 * last week, month or year, and setViewType picks that panel for the whole adapter.
 * getItemViewType returns that one type for every position, so onCreateViewHolder builds the
 * matching holder and shows only its stats table. onBindViewHolder casts the holder back by that
 * same type. Each holder's bind first fills the shared detail fields in BaseViewHolder, then the
 * progress bar and the cells. Taps on week and month cells go to the listener set with
 * setOnClickListener.
 */
package com.dorsafen.goalswizard.ui.main.activities.stats.pw.recurring

import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TableRow
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.drawToBitmap
import androidx.core.view.forEach
import androidx.core.view.get
import androidx.recyclerview.widget.RecyclerView
import com.dorsafen.goalswizard.ApplicationUtil
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.ListItemRecurringStatsBinding
import com.dorsafen.goalswizard.ui.chipTextAndBackgroundColor
import com.dorsafen.goalswizard.ui.positionOnScreen
import com.dorsafen.goalswizard.ui.invalidateDrawable
import com.dorsafen.goalswizard.wizard.MissedVSCompletedObject
import com.dorsafen.goalswizard.wizard.getDuration
import com.dorsafen.goalswizard.wizard.removeTime
import com.dorsafen.goalswizard.wizard.toStringFormat
import com.dorsafen.goalswizard.wizard.database.models.Task
import java.util.Calendar
import java.util.Date

class RecurringStatsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Null until setDataSet is first called, so getItemCount reports 0 and onBindViewHolder binds
     * nothing before then.
     */
    private var dataSet: List<Task>? = null

    /**
     * Called when a week or month cell is tapped. It receives the task, the cell's day, the cell's
     * screen x and y from positionOnScreen, and a bitmap snapshot of the cell.
     */
    private var onClickListener: ((Task, Date, Int, Int, Bitmap) -> Unit)? = null

    /**
     * Replaces any earlier listener. Cells already bound read this field when tapped, so they use
     * the new listener without being rebound.
     */
    fun setOnClickListener(listener: ((Task, Date, Int, Int, Bitmap) -> Unit)) {
        this.onClickListener = listener
    }

    /**
     * String resource IDs serve as the view type ints. Any other value passed to setViewType ends
     * up with the week holder in onCreateViewHolder and onBindViewHolder.
     */
    private val viewTypeWeek = R.string.last_week_stats
    private val viewTypeMonth = R.string.last_month_stats
    private val viewTypeYear = R.string.last_year_stats

    /**
     * Shared by all positions. Changing it through setViewType is the only way rows switch between
     * week, month and year holders.
     */
    private var viewType: Int = viewTypeWeek

    /**
     * Binds the fields common to all three stats holders. Subclasses call super.bind before
     * filling their own tables.
     */
    open class BaseViewHolder(
        val binding: ListItemRecurringStatsBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        val tvTitle = binding.tvTitle
        private val tvSubtitle = binding.tvSubtitle
        private val chipGroup = binding.chipGroup
        val progressBar: ProgressBar = binding.progress
        val tvProgressPercent = binding.tvProgressPercent
        private val tvLabel1 = binding.tvLabel1
        private val tvLabel2 = binding.tvLabel2
        private val tvLabel3 = binding.tvLabel3

        open fun bind(task: Task) {
            tvTitle.text = task.name
            tvSubtitle.text = task.notes
            val context = itemView.context
            setTaskChips(context, task)
            tvLabel1.text = task.repetitionText2
            // INVISIBLE keeps the label's space in the layout when there is no duration, while
            // tvLabel3 below uses GONE.
            if (task.duration > 0) {
                tvLabel2.text = task.getDuration()
                tvLabel2.visibility = View.VISIBLE
            } else {
                tvLabel2.visibility = View.INVISIBLE
            }

            val time = task.safeTime
            // The time label is hidden only when the task has no time and is not all-day. An
            // all-day task shows "All Day" even if it has a time.
            if (time.isNullOrEmpty() && !task.isAllDayActivity) {
                tvLabel3.visibility = View.GONE
            } else {
                val text = if (task.isAllDayActivity) "All Day" else task.safeTime
                tvLabel3.text = text
                tvLabel3.visibility = View.VISIBLE
            }
        }

        private fun setTaskChips(context: Context, task: Task) {
            // Clearing first stops a recycled holder from keeping chips of the task it showed
            // before.
            chipGroup.removeAllViews()
            val (textColor, bgDrawable) = chipTextAndBackgroundColor(
                context,
                task.isCompleted,
                task.hasImage,
                task.isOnHold,
                true
            )
            val tags = task.tagsDisplayValue
            // Splitting on commas means "a,,b" yields an empty middle piece, which is skipped,
            // giving two chips. A null tagsDisplayValue gives no chips.
            tags?.split(",")?.forEach {
                val chipText = it.replace(",", "")
                if (chipText.isNotEmpty() && !chipText.isBlank()) {
                    val textView =
                        TextView(context, null, R.attr.chipTextViewStyle).apply {
                            background = ContextCompat.getDrawable(context, bgDrawable)
                            setTextColor(ContextCompat.getColor(context, textColor))
                            text = chipText
                        }
                    chipGroup.addView(textView)
                }
            }
        }
    }

    /**
     * Week rows: a day-name row and a row of one icon cell per day, ending with today.
     */
    inner class WeekViewHolder(binding: ListItemRecurringStatsBinding) :
        BaseViewHolder(binding) {

        private val weekTable = binding.inStatsWeek.root
        /**
         * The same view as weekTable, kept under a second name for the background call.
         */
        private val containerBackground = binding.inStatsWeek.root

        /**
         * bindWeekDays and bindWeekStats walk the calendar the same way, so each name sits above
         * the icon for the same day.
         */
        override fun bind(task: Task) {
            super.bind(task)
            bindWeekTotalProgress(task)
            bindWeekDays()
            bindWeekStats(task)
        }

        private fun bindWeekTotalProgress(task: Task) {
            // A task without missedVSCompleted shows 0% through a default object.
            val weekProgress = task.missedVSCompleted ?: MissedVSCompletedObject()

            weekProgress.let {
                val (missedTasksCount, completedTasksCount) = it
                // Integer division truncates. For example, 2 completed and 1 missed gives 200 / 3
                // = 66. No completions gives 0, which also avoids dividing by zero when both
                // counts are 0.
                val progress = if (completedTasksCount > 0) {
                    completedTasksCount * 100 / (missedTasksCount + completedTasksCount)
                } else {
                    0
                }
                // Zeroing first means the final assignment differs from whatever value a recycled
                // holder held, unless the new progress is 0.
                progressBar.progress = 0
                progressBar.invalidateDrawable(progress)
                progressBar.progress = progress
                tvProgressPercent.text = "${progress}%" // assign progress text
            }
        }

        private fun bindWeekDays() {
            val weekDaysTable = weekTable[0] as? TableRow ?: return
            // The calendar starts childCount days back and moves one day before each cell. With 7
            // cells it starts at today minus 7, so the first cell is today minus 6 and the last is
            // today.
            val cal = Calendar.getInstance().apply {
                this.add(Calendar.DATE, -1 * weekDaysTable.childCount)
            }
            weekDaysTable.forEach { view ->
                val textView = view as TextView
                cal.add(Calendar.DATE, 1)
                // The last column is today
                textView.text =
                    if (weekDaysTable.indexOfChild(view) == weekDaysTable.childCount - 1) {
                        itemView.context.getText(R.string.today)
                    } else {
                        cal.time.toStringFormat("EEE")
                    }
                textView.setTextColor(
                    ContextCompat.getColor(
                        itemView.context,
                        if (weekDaysTable.indexOfChild(view) == weekDaysTable.childCount - 1) {
                            R.color.blue
                        } else {
                            R.color.week_day_name_color
                        }
                    )
                )
            }
        }

        private fun bindWeekStats(task: Task) {
            // Only the second child of the table is read. If it is not a TableRow, no stat cells
            // are bound.
            val weekStatsTable = weekTable[1] as? TableRow ?: return
            // Reversed so that index 0 lands in the leftmost, oldest cell and the last index in
            // today's cell. A task without weekly stats shows empty cells, so a recycled row keeps
            // nothing of the task it showed before.
            val weekStats = task.weeklyStats.orEmpty().reversed()

            weekStats.let {
                val cal = Calendar.getInstance().apply {
                    this.add(Calendar.DATE, -1 * weekStatsTable.childCount)
                }
                weekStatsTable.forEach { view ->
                    val imageView = view as ImageView
                    cal.add(Calendar.DATE, 1)
                    // The date is computed at bind time and captured by the click lambda, so a tap
                    // reports the day the cell showed when bound.
                    val date = cal.time.removeTime() ?: Date()
                    // 1 completed, -1 missed, 0 skipped, -2 missed except in today's cell
                    val iconRes = when (it.getOrNull(weekStatsTable.indexOfChild(view))) {
                        1 -> R.drawable.ic_stats_completed
                        -1 -> R.drawable.ic_stats_missed
                        0 -> R.drawable.ic_stats_skipped
                        -2 -> {
                            // Index 6 is the seventh cell, which is today's cell in a seven-cell
                            // row.
                            if (weekStatsTable.indexOfChild(view) == 6) {
                                R.drawable.ic_checkbox_empty
                            } else {
                                R.drawable.ic_stats_missed
                            }
                        }
                        else -> {
                            R.drawable.ic_checkbox_empty
                        }
                    }
                    imageView.setImageResource(iconRes)
                    // The listener is re-set on every bind, so a recycled cell reports the current
                    // task.
                    view.setOnClickListener {
                        val p = view.positionOnScreen
                        onClickListener?.invoke(task, date, p.first, p.second, view.drawToBitmap())
                    }
                }
                containerBackground?.setBackground()
            }
        }
    }

    /**
     * Month rows: a day-name row followed by rows of icon cells covering the days up to today.
     */
    inner class MonthViewHolder(binding: ListItemRecurringStatsBinding) :
        BaseViewHolder(binding) {

        private val monthTable = binding.inStatsMonth.root
        private val containerBackground = binding.inStatsMonth.root

        override fun bind(task: Task) {
            super.bind(task)
            bindMonthTotalProgress(task)
            // This version only writes the day names. It does not highlight today the way the week
            // holder does.
            bindWeekDays()
            bindMonthStats(task)
        }

        private fun bindMonthTotalProgress(task: Task) {
            val monthProgress = task.missedVSCompleted ?: MissedVSCompletedObject()
            monthProgress.let {
                // Uses the monthly counts from the same missedVSCompleted object, with the same
                // truncating percentage as the week.
                val progress = if (it.completedTasksCount_Monthly > 0) {
                    it.completedTasksCount_Monthly * 100 / (it.missedTasksCount_Monthly + it.completedTasksCount_Monthly)
                } else {
                    0
                }
                progressBar.progress = 0
                progressBar.invalidateDrawable(progress)
                progressBar.progress = progress
                tvProgressPercent.text = "${progress}%" // assign progress text
            }
        }

        /**
         * Names start childCount days back and end at today, as in the week holder.
         */
        private fun bindWeekDays() {
            val weekDaysTable = monthTable[0] as? TableRow ?: return
            val cal = Calendar.getInstance().apply {
                this.add(Calendar.DATE, -1 * weekDaysTable.childCount)
            }
            weekDaysTable.forEach { view ->
                val textView = view as TextView
                cal.add(Calendar.DATE, 1)
                val text = cal.time.toStringFormat("EEE")
                textView.text = text
            }
        }

        private fun bindMonthStats(task: Task) {
            // A task without monthly stats shows empty cells, as the week does.
            val monthStats = task.monthlyStats.orEmpty().reversed()

            monthStats.let {
                // Starts 30 days back and advances one day per cell across all rows after the
                // first. With 30 cells the last one is today.
                val cal = Calendar.getInstance().apply {
                    this.add(Calendar.DATE, -30)
                }
                // One counter runs across every row, so the stats list is read in cell order, left
                // to right and row by row.
                var i = 0
                monthTable.forEach { row ->
                    // The first row holds the day names
                    if (monthTable.indexOfChild(row) == 0) {
                        // Skipping row 0 also leaves the calendar and i untouched, so the first
                        // icon cell gets index 0 and today minus 29.
                        return@forEach
                    }
                    (row as TableRow).forEach { view ->
                        val imageView = view as ImageView
                        cal.add(Calendar.DATE, 1)
                        val date = cal.time.removeTime() ?: Date()

                        // 1 completed, -1 missed, 0 skipped, -2 missed except in today's cell
                        val iconRes = when (it.getOrNull(i++)) {
                            1 -> R.drawable.ic_stats_completed
                            -1 -> R.drawable.ic_stats_missed
                            0 -> R.drawable.ic_stats_skipped
                            -2 -> {
                                // i was already incremented while reading the value, so 30 here
                                // means the 30th value, index 29, the last cell.
                                if (i == 30) {
                                    R.drawable.ic_checkbox_empty
                                } else {
                                    R.drawable.ic_stats_missed
                                }
                            }
                            else -> {
                                R.drawable.ic_checkbox_empty
                            }
                        }
                        imageView.setImageResource(iconRes)
                        view.setOnClickListener {
                            val p = view.positionOnScreen
                            onClickListener?.invoke(task, date, p.first, p.second, view.drawToBitmap())
                        }
                    }
                }

                containerBackground?.setBackground()
            }
        }
    }

    /**
     * Year rows: one cell per month with its own small progress bar, percent label and month name.
     */
    inner class YearViewHolder(binding: ListItemRecurringStatsBinding) :
        BaseViewHolder(binding) {

        private val yearTable = binding.inStatsYear.root
        private val containerBackground = binding.inStatsYear.root

        override fun bind(task: Task) {
            super.bind(task)
            bindYearTotalProgress(task)
            bindYearStats(task)
        }

        private fun bindYearTotalProgress(task: Task) {
            val yearProgress = task.missedVSCompleted ?: MissedVSCompletedObject()

            yearProgress.let {
                // Destructures the same two counts as the week holder, so the row total matches
                // the week total.
                val (missedTasksCount, completedTasksCount) = it
                val progress = if (completedTasksCount > 0) {
                    (completedTasksCount * 100) / (missedTasksCount + completedTasksCount)
                } else {
                    0
                }
                progressBar.progress = 0
                progressBar.invalidateDrawable(progress)
                progressBar.progress = progress
                tvProgressPercent.text = "${progress}%" // assign progress text
            }
        }

        private fun bindYearStats(task: Task) {
            // Starts 12 months back and adds one month before each cell. With 12 cells the last
            // one is the current month.
            val cal = Calendar.getInstance().apply {
                this.add(Calendar.MONTH, -12)
            }
            var i = 0
            yearTable.forEach { row ->
                (row as TableRow).forEach { view ->
                    cal.add(Calendar.MONTH, 1)
                    // Each cell's views are found by tag inside the cell rather than through the
                    // binding.
                    val progressBar = view.findViewWithTag<ProgressBar>("progress_bar")
                    val tvProgressBarLabel = view.findViewWithTag<TextView>("progress_bar_label")
                    val tvLabel = view.findViewWithTag<TextView>("label")
                    // A null yearlyStats returns from bindYearStats at the first cell. This leaves
                    // the cells and the background as they were.
                    val yearMonthStat = task.yearlyStats?.get(i) ?: return
                    i++
                    val progress = if (yearMonthStat.allObjectsCount > 0) {
                        (yearMonthStat.completedObjectsCount * 100) / yearMonthStat.allObjectsCount
                    } else {
                        0
                    }
                    // The percentage is per month, completed over all objects. For example, 3 of 4
                    // gives 75, and a month with no objects shows 0.
                    progressBar.invalidateDrawable(progress)
                    progressBar.progress = progress
                    tvProgressBarLabel.text = progress.toString()
                    val date = cal.time
                    // The label is only the short month name, such as the three-letter form for
                    // the locale, without the year.
                    val month = date.toStringFormat("MMM")
                    tvLabel.text = month
                }
            }

            containerBackground?.setBackground()
        }
    }

    /**
     * All three branches inflate the same layout and differ only in which stats include is made
     * visible and which holder wraps it.
     */
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        LayoutInflater.from(parent.context)
        val tag: RecyclerView.ViewHolder
        if (viewType == viewTypeMonth) {
            val binding = ListItemRecurringStatsBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
            binding.inStatsMonth.root.visibility = View.VISIBLE
            tag = MonthViewHolder(binding)
        } else if (viewType == viewTypeYear) {
            val binding = ListItemRecurringStatsBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
            binding.inStatsYear.root.visibility = View.VISIBLE
            tag = YearViewHolder(binding)
        } else {
            val binding = ListItemRecurringStatsBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
            binding.inStatsWeek.root.visibility = View.VISIBLE
            tag = WeekViewHolder(binding)
        }
        return tag
    }

    /**
     * Returns 0 while no data set has been given.
     */
    override fun getItemCount() = dataSet?.size ?: 0

    /**
     * Returns the same type for every position. A change of type therefore replaces all holders,
     * not just some rows.
     */
    override fun getItemViewType(position: Int): Int {
        return viewType
    }

    /**
     * A position past the list's end binds nothing. Otherwise the cast follows the holder's own
     * itemViewType, which matches the class built in onCreateViewHolder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val task = dataSet?.getOrNull(position) ?: return
        when (holder.itemViewType) {
            viewTypeMonth -> (holder as MonthViewHolder).bind(task)
            viewTypeYear -> (holder as YearViewHolder).bind(task)
            else -> (holder as WeekViewHolder).bind(task)
        }
    }

    /**
     * Redraws every row. There is no per-item diff.
     */
    fun setDataSet(dataSet: List<Task>) {
        this.dataSet = dataSet
        notifyDataSetChanged()
    }

    /**
     * Redraws only when the type really changes, so setting the current type again costs nothing.
     */
    fun setViewType(viewType: Int) {
        if (this.viewType != viewType) {
            this.viewType = viewType
            notifyDataSetChanged()
        }
    }

    /**
     * Picks the bottom-corner background by the build flavor name. Any flavor other than the two
     * named gets the _pw drawable.
     */
    private fun View.setBackground() {
        when (ApplicationUtil.flavor) {
            "SuccessWizard" -> {
                setBackgroundResource(
                    R.drawable.today_item_normal_priority_background_corners_bottom_sw
                )
            }
            "GoalsWizard" -> {
                setBackgroundResource(
                    R.drawable.today_item_normal_priority_background_corners_bottom_gw
                )
            }
            else -> {
                setBackgroundResource(
                    R.drawable.today_item_normal_priority_background_corners_bottom_pw
                )
            }
        }
    }
}
