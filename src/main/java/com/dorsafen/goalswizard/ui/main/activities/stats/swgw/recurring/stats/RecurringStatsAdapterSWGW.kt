/*
 * Binds a list of recurring tasks into rows that show the name, notes, tag chips, labels, a target
 * and a completion history over the last week, month or year. One view type is shared by the whole
 * adapter. It picks which of three included sections of the shared item layout is made visible,
 * and which holder subclass binds it. BaseViewHolder fills the common header first, then each
 * subclass sets the sub-routine indent, the total progress bar and its own grid. Taps on grid
 * cells go to the setOnClickListener callback, while taps on the labels or target go to
 * targetClickListener. The list stays empty until setDataSet is called.
 */
package com.dorsafen.goalswizard.ui.main.activities.stats.swgw.recurring.stats

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TableRow
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.drawToBitmap
import androidx.core.view.forEach
import androidx.core.view.forEachIndexed
import androidx.core.view.get
import androidx.core.view.isGone
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.chip.ChipGroup
import com.dorsafen.goalswizard.ApplicationUtil
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.ListItemRecurringStatsSwGwBinding
import com.dorsafen.goalswizard.ui.chipTextAndBackgroundColor
import com.dorsafen.goalswizard.ui.positionOnScreen
import com.dorsafen.goalswizard.ui.invalidateDrawable
import com.dorsafen.goalswizard.ui.showTarget
import com.dorsafen.goalswizard.ui.main.TargetClickListener
import com.dorsafen.goalswizard.ui.main.activities.stats.swgw.recurring.LastPeriod
import com.dorsafen.goalswizard.wizard.decimalTrackHabit
import com.dorsafen.goalswizard.wizard.MissedVSCompletedObject
import com.dorsafen.goalswizard.wizard.getDuration
import com.dorsafen.goalswizard.wizard.removeTime
import com.dorsafen.goalswizard.wizard.toStringFormat
import com.dorsafen.goalswizard.wizard.database.models.Task

import java.util.Calendar
import java.util.Date

class RecurringStatsAdapterSWGW(private val targetClickListener: TargetClickListener) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Holds the ordinal of a LastPeriod value, and it applies to every row at once. Any ordinal
     * that is not LAST_MONTH or LAST_YEAR is bound as a week row.
     */
    private var viewType: Int = LastPeriod.LAST_WEEK.ordinal

    private var dataSet: List<Task>? = null
    /**
     * Set through setOnClickListener and read only when a grid cell is tapped. While it is null,
     * those taps do nothing.
     */
    private var onClickListener: ((task: Task, date: Date, imageLeftOnScreen: Int, imageTopOnScreen: Int, bitmap: Bitmap) -> Unit)? =
        null

    fun setOnClickListener(listener: (task: Task, date: Date, imageLeftOnScreen: Int, imageTopOnScreen: Int, bitmap: Bitmap) -> Unit) {
        onClickListener = listener
    }

    /**
     * Every position reports the same type, so switching periods changes the layout of all rows
     * together, never a mix.
     */
    override fun getItemViewType(position: Int): Int {
        return viewType
    }

    /**
     * All three branches inflate the same layout and differ only in which section they make
     * visible. A holder created for one type keeps that section for its whole life.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when {
            viewType == LastPeriod.LAST_MONTH.ordinal -> {
                val binding = ListItemRecurringStatsSwGwBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false
                )
                binding.inStatsMonth.root.isVisible = true
                MonthViewHolder(binding)
            }
            viewType == LastPeriod.LAST_YEAR.ordinal -> {
                val binding = ListItemRecurringStatsSwGwBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false
                )
                binding.inStatsYear.root.isVisible = true
                YearViewHolder(binding)
            }
            else -> {
                val binding = ListItemRecurringStatsSwGwBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false
                )
                binding.inStatsWeek.root.isVisible = true
                WeekViewHolder(binding)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Positions beyond the list, or a null list, leave the holder unbound instead of failing.
        dataSet?.getOrNull(position)?.let {
            when {
                // The cast follows the type the holder was created with in onCreateViewHolder, so
                // the cast holds as long as both methods test the same ordinals.
                holder.itemViewType == LastPeriod.LAST_MONTH.ordinal -> (holder as MonthViewHolder).bind(
                    it
                )
                holder.itemViewType == LastPeriod.LAST_YEAR.ordinal -> (holder as YearViewHolder).bind(
                    it
                )
                else -> (holder as WeekViewHolder).bind(it)
            }
        }
    }

    override fun getItemCount(): Int {
        return dataSet?.size ?: 0
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setDataSet(dataSet: List<Task>) {
        this.dataSet = dataSet
        notifyDataSetChanged()
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setViewType(viewType: Int) {
        // Setting the current type again skips the full refresh. A real change rebinds everything,
        // so RecyclerView asks for holders of the new type.
        if (this.viewType != viewType) {
            this.viewType = viewType
            notifyDataSetChanged()
        }
    }

    /**
     * Picks the rounded footer drawable by the app flavor string; any unknown flavor falls to the
     * last branch. It then tints the drawable with the card details colour using SRC_IN, which
     * keeps the drawable's shape and replaces its colours.
     */
    private fun setBackground(footerContainer: View) {
        when (ApplicationUtil.flavor) {
            "SuccessWizard" ->
                footerContainer.setBackgroundResource(R.drawable.today_item_normal_priority_background_corners_bottom_sw)
            "GoalsWizard" ->
                footerContainer.setBackgroundResource(R.drawable.today_item_normal_priority_background_corners_bottom_gw)
            else ->
                footerContainer.setBackgroundResource(R.drawable.today_item_normal_priority_background_corners_bottom_pw)
        }

        footerContainer.background.setColorFilter(
            ContextCompat.getColor(
                footerContainer.context,
                ApplicationUtil.color.cardDetailsColor()
            ), PorterDuff.Mode.SRC_IN
        )
    }

    /**
     * Binds the part shared by all periods. The subclasses call bind through super first and then
     * add their own grid. progressBar and tvProgressPercent are public so the subclasses can fill
     * them.
     */
    open inner class BaseViewHolder(binding: ListItemRecurringStatsSwGwBinding) :
        RecyclerView.ViewHolder(binding.root) {

        private val tvTitle: TextView = binding.tvTitle
        private val tvSubtitle: TextView = binding.tvSubtitle

        private val chipGroup: ChipGroup = binding.chipGroup

        val progressBar: ProgressBar = binding.progress
        val tvProgressPercent: TextView = binding.tvProgressPercent

        private val tvLabelContainer: ConstraintLayout = binding.tvLabelContainer
        private val tvLabel1: TextView = binding.tvLabel1
        private val tvLabel2: TextView = binding.tvLabel2
        private val tvLabel3: TextView = binding.tvLabel3

        private val statsTargetContainer: ConstraintLayout = binding.statsTargetContainer
        private val statesTarget: View = binding.statesTarget
        private val targetValue: TextView = binding.targetValue

        open fun bind(task: Task) {
            tvTitle.text = task.name
            tvSubtitle.text = task.notes

            val context: Context = itemView.context

            setTaskChips(context, task)

            // Labels
            tvLabel1.text = task.repetitionText2

            // A row with no positive duration, or an all-day task, hides the duration but keeps
            // its space, because it is set invisible rather than gone.
            if (task.duration > 0 && !task.isAllDayActivity) {
                tvLabel2.text = getDuration(task)
                tvLabel2.isVisible = true
            } else {
                tvLabel2.isInvisible = true
            }

            // Label 3 is shown when the task is all-day, or when safeTime has text. Only a timed
            // task with no safeTime removes it from the layout.
            if (!(task.safeTime.isNullOrEmpty() && !task.isAllDayActivity)) {
                tvLabel3.text = if (task.isAllDayActivity) "All Day" else task.safeTime
                tvLabel3.isVisible = true
            } else {
                tvLabel3.isGone = true
            }

            // Target
            setTarget(task)

            // Listeners
            tvLabelContainer.setOnClickListener { targetClickListener.onTargetClick(task) }
        }

        private fun setTaskChips(context: Context, task: Task) {
            // Old chips are cleared first because holders are reused; otherwise chips from the
            // task shown before would add up.
            chipGroup.removeAllViews()

            // The colours depend on the completed, image and on-hold flags. They are worked out
            // once and used for every chip of this task.
            val (textTitleColor, backgroundColor) = chipTextAndBackgroundColor(context, 
                task.isCompleted,
                task.hasImage,
                task.isOnHold,
                true
            )

            // tagsDisplayValue is a comma-joined string; for example "work,,home" gives two chips,
            // and the empty piece between the commas is skipped.
            task.tagsDisplayValue?.let { tagsDisplay ->
                for (tag in tagsDisplay.split(",")) {
                    val tagCleared = tag.replace(",", "")
                    // Blank pieces such as " " are skipped as well, so no empty chip is added.
                    if (tagCleared.isEmpty() || tagCleared.isBlank()) {
                        continue
                    }

                    // Each chip is a plain TextView styled by the chipTextViewStyle theme
                    // attribute, not a Material Chip.
                    val textViewTag = TextView(context, null, R.attr.chipTextViewStyle)

                    textViewTag.background = ContextCompat.getDrawable(context, backgroundColor)
                    textViewTag.setTextColor(ContextCompat.getColor(context, textTitleColor))
                    textViewTag.text = tagCleared

                    chipGroup.addView(textViewTag)
                }
            }
        }

        private fun setTarget(task: Task) {
            // The background is set again on every bind, so the target box does not keep a
            // drawable set for an earlier task.
            statesTarget.background = ContextCompat.getDrawable(
                itemView.context,
                R.drawable.target_view_background_shape_no_radius
            )

            val showTarget = showTarget(task)
            statsTargetContainer.isVisible = showTarget

            if (showTarget) {
                // A missing target is shown as 0 with the unit, for example "0 km".
                val target = task.numericalTarget ?: 0.0

                targetValue.text =
                    if (target > 10) {
                        val targetLong = target.toLong()
                        "$targetLong ${task.unitName}"
                    } else {
                        // At 10 or below, a whole value such as 5.0 shows as "5". A value with a
                        // fraction, such as 2.5, uses decimalTrackHabit's format.
                        val targetText = if ((target % 1) == 0.0) {
                            target.toInt().toString()
                        } else {
                            target.decimalTrackHabit()
                        }
                        "$targetText ${task.unitName}"
                    }
            }

            // The click listener is set even while the box is hidden, so a later bind only needs
            // to toggle visibility.
            statsTargetContainer.setOnClickListener { targetClickListener.onTargetClick(task) }
        }
    }

    inner class WeekViewHolder(binding: ListItemRecurringStatsSwGwBinding) :
        BaseViewHolder(binding) {

        private val weekTable = binding.inStatsWeek.root

        /**
         * Captured once when the holder is created, so bind can restore the original params after
         * a sub-routine task has replaced them.
         */
        private val defaultLayoutParams = binding.root.layoutParams

        // Used only to set the flavor background
        private val containerBackground = binding.inStatsWeek.root

        override fun bind(task: Task) {
            super.bind(task)

            if (task.isSubRoutine) {
                // Sub-routine rows get new FrameLayout params with the old width and height, a 40
                // px left margin and a 32 px bottom margin. Top and right come from the fresh
                // params, so they are 0.
                itemView.layoutParams = itemView.layoutParams.let { fLayoutParams ->
                    val layoutParams = FrameLayout.LayoutParams(
                        fLayoutParams.width,
                        fLayoutParams.height
                    )
                    layoutParams.setMargins(40, layoutParams.topMargin, layoutParams.rightMargin, 32)
                    layoutParams
                }
            } else {
                // Needed because holders are recycled. Without it, a normal task shown in a holder
                // that last showed a sub-routine would keep the indent.
                itemView.layoutParams = defaultLayoutParams
            }

            bindWeekTotalProgress(task)
            bindWeekDays()
            bindWeekStats(task)
        }

        /**
         * The share is computed with integer division: 3 completed and 1 missed gives 300 / 4 =
         * 75. With no completions it stays 0, which also avoids dividing by zero when both counts
         * are 0.
         */
        private fun bindWeekTotalProgress(task: Task) {
            (task.missedVSCompleted ?: MissedVSCompletedObject()).let {
                val (missed, completed) = it

                var progress = 0
                if (completed > 0) {
                    progress = (completed * 100) / (completed + missed)
                }

                // The bar is set to 0 before the new value so the final assignment is a change and
                // the bar redraws, even when the value matches the last bound task.
                progressBar.progress = 0
                progressBar.invalidateDrawable(progress)
                progressBar.progress = progress

                tvProgressPercent.text = "$progress%"
            }
        }

        /**
         * Steps the calendar back by the cell count and then forward one day per cell. With 7
         * cells the first is six days ago and the last is today. The last cell shows the "today"
         * string in blue.
         */
        private fun bindWeekDays() {
            val rowElement = weekTable.get(0)
            if (rowElement !is TableRow) {
                return
            }
            val row: TableRow = rowElement

            val calendar = Calendar.getInstance()
            // Starting one cell before the first date lets the loop add a day before each cell.
            calendar.add(Calendar.DATE, -1 * row.childCount)

            row.forEachIndexed { index, view ->
                val textView = view as TextView
                calendar.add(Calendar.DATE, 1)

                textView.text = if (index == row.childCount - 1)
                    itemView.context.getText(R.string.today)
                else calendar.time.toStringFormat("EEE")

                val color = if (index == row.childCount - 1)
                    R.color.blue
                else R.color.week_day_name_color

                textView.setTextColor(ContextCompat.getColor(itemView.context, color))
            }
        }

        private fun bindWeekStats(task: Task) {
            val rowElement = weekTable[1]
            if (rowElement !is TableRow) {
                return
            }

            val row: TableRow = rowElement
            // Reversed so the list's last entry lands in the first, oldest cell. Without stats the
            // cells show empty, so a recycled row keeps nothing of the task it showed before.
            val stats = task.weeklyStats.orEmpty().reversed()

            // Uses the same stepping as bindWeekDays, so each image lines up with the day name in
            // the row above.
            val calendar = Calendar.getInstance()
            calendar.add(Calendar.DATE, -1 * row.childCount)

            row.forEachIndexed { index, view ->
                val imageView = view as ImageView
                calendar.add(Calendar.DATE, 1)
                // The time of day is removed, so the date passed to the callback is midnight of
                // that cell's day. Date() is used only if removeTime returns null.
                val date = calendar.time.removeTime() ?: Date()

                imageView.setImageResource(
                    when (stats.getOrNull(index)) {
                        -2 -> if (index == 6) R.drawable.ic_checkbox_empty else R.drawable.ic_stats_missed
                        -1 -> R.drawable.ic_stats_missed
                        0 -> R.drawable.ic_stats_skipped
                        1 -> R.drawable.ic_stats_completed
                        else -> R.drawable.ic_checkbox_empty
                    }
                )

                // The date and task captured here are those of this bind. Rebinding replaces the
                // listener, so a tap always reports the data currently shown.
                view.setOnClickListener {
                    view.positionOnScreen.let {
                        // Errors while reading the position, drawing the cell into a bitmap or
                        // running the callback are printed instead of passed on, so a failed tap
                        // does not end the tap handler with an exception.
                        try {
                            onClickListener?.invoke(
                                task,
                                date,
                                it.first.toInt(),
                                it.second.toInt(),
                                view.drawToBitmap()
                            )
                        } catch (e: java.lang.Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }

            containerBackground?.let { setBackground(it) }
        }
    }

    inner class MonthViewHolder(binding: ListItemRecurringStatsSwGwBinding) :
        BaseViewHolder(binding) {

        private val monthTable = binding.inStatsMonth.root

        private val defaultLayoutParams = binding.root.layoutParams

        // Used only to set the flavor background
        private val containerBackground = binding.inStatsMonth.root

        override fun bind(task: Task) {
            super.bind(task)

            if (task.isSubRoutine) {
                itemView.layoutParams = itemView.layoutParams.let { fLayoutParams ->
                    val layoutParams = FrameLayout.LayoutParams(
                        fLayoutParams.width,
                        fLayoutParams.height
                    )
                    layoutParams.setMargins(40, layoutParams.topMargin, layoutParams.rightMargin, 32)
                    layoutParams
                }
            } else {
                itemView.layoutParams = defaultLayoutParams
            }

            bindMonthTotalProgress(task)
            bindWeekDays()
            bindMonthStats(task)
        }

        /**
         * Uses the monthly counts instead of the pair used by the week and year rows; 20 completed
         * and 10 missed gives 2000 / 30 = 66.
         */
        private fun bindMonthTotalProgress(task: Task) {
            (task.missedVSCompleted ?: MissedVSCompletedObject()).let {
                var progress = if (it.completedTasksCount_Monthly > 0)
                    (it.completedTasksCount_Monthly * 100) /
                            (it.missedTasksCount_Monthly + it.completedTasksCount_Monthly)
                else 0

                progressBar.progress = 0
                progressBar.invalidateDrawable(progress)
                progressBar.progress = progress

                tvProgressPercent.text = "$progress%"
            }
        }

        /**
         * Only the day names are filled. With 7 cells they run from six days ago to today, and no
         * cell is marked as today here.
         */
        private fun bindWeekDays() {
            val rowElement = monthTable.get(0)
            if (rowElement !is TableRow) {
                return
            }
            val row: TableRow = rowElement

            val calendar = Calendar.getInstance()
            calendar.add(Calendar.DATE, -1 * row.childCount)

            row.forEachIndexed { _, view ->
                val textView = view as TextView
                calendar.add(Calendar.DATE, 1)
                textView.text = calendar.time.toStringFormat("EEE")
            }
        }

        /**
         * The history is reversed so its last entry fills the first cell, as in the week grid.
         */
        private fun bindMonthStats(task: Task) {
            val stats = task.monthlyStats.orEmpty().reversed()

            val calendar = Calendar.getInstance()
            // Starts 30 days back and adds a day before each cell, so with 30 cells the last one
            // is today.
            calendar.add(Calendar.DATE, -30)

            // A single counter runs across all rows, so cells are numbered 0 to 29 row after row.
            var index = 0

            monthTable.forEachIndexed { rowIndex, rowView ->
                // The first row holds the day names
                if (rowIndex == 0) return@forEachIndexed

                (rowView as TableRow).forEach { view ->
                    val imageView = view as ImageView
                    calendar.add(Calendar.DATE, 1)
                    val date = calendar.time.removeTime() ?: Date()

                    imageView.setImageResource(
                        when (stats.getOrNull(index++)) {
                            -2 -> if (index == 30) R.drawable.ic_checkbox_empty else R.drawable.ic_stats_missed
                            -1 -> R.drawable.ic_stats_missed
                            0 -> R.drawable.ic_stats_skipped
                            1 -> R.drawable.ic_stats_completed
                            else -> R.drawable.ic_checkbox_empty
                        }
                    )

                    // Unlike the week grid, errors here are not caught, so they reach the tap
                    // handler.
                    view.setOnClickListener {
                        val position = view.positionOnScreen

                        onClickListener?.invoke(
                            task,
                            date,
                            position.first.toInt(),
                            position.second.toInt(),
                            view.drawToBitmap()
                        )
                    }
                }
            }

            // The tint is applied after the grid is bound; each bind sets it again.
            containerBackground?.let { setBackground(it) }
        }
    }

    inner class YearViewHolder(binding: ListItemRecurringStatsSwGwBinding) :
        BaseViewHolder(binding) {

        private val yearTable = binding.inStatsYear.root

        private val defaultLayoutParams = binding.root.layoutParams

        // Used only to set the flavor background
        private val containerBackground = binding.inStatsYear.root

        override fun bind(task: Task) {
            super.bind(task)

            if (task.isSubRoutine) {
                itemView.layoutParams = itemView.layoutParams.let { fLayoutParams ->
                    val layoutParams = FrameLayout.LayoutParams(
                        fLayoutParams.width,
                        fLayoutParams.height
                    )
                    layoutParams.setMargins(40, layoutParams.topMargin, layoutParams.rightMargin, 32)
                    layoutParams
                }
            } else {
                itemView.layoutParams = defaultLayoutParams
            }

            bindYearTotalProgress(task)
            bindYearStats(task)
        }

        private fun bindYearTotalProgress(task: Task) {
            (task.missedVSCompleted ?: MissedVSCompletedObject()).let {
                val (missed, completed) = it

                var progress = 0
                if (completed > 0) {
                    progress = (completed * 100) / (completed + missed)
                }

                progressBar.progress = 0
                progressBar.invalidateDrawable(progress)
                progressBar.progress = progress

                tvProgressPercent.text = "$progress%"
            }
        }

        /**
         * Starts 12 months back and adds a month before each cell, so with 12 cells the last one
         * is the current month.
         */
        private fun bindYearStats(task: Task) {
            val calendar = Calendar.getInstance()
            calendar.add(Calendar.MONTH, -12)

            var index = 0

            yearTable.forEach { rowView ->
                val row = rowView as TableRow
                row.forEach { cell ->
                    calendar.add(Calendar.MONTH, 1)

                    // Each cell's views are found by tag rather than binding fields, because every
                    // cell repeats the same child layout.
                    val progressBar =
                        cell.findViewWithTag<ProgressBar>("progress_bar")
                    val tvProgressBarLabel =
                        cell.findViewWithTag<TextView>("progress_bar_label")
                    val monthLabel =
                        cell.findViewWithTag<TextView>("label")

                    // A null yearlyStats, or a null entry at the current index, returns from the
                    // whole method. Later cells keep what they showed before, and setBackground is
                    // not reached.
                    task.yearlyStats?.let { stats ->
                        stats[index]?.let {
                            // For example, 5 completed of 20 gives 25. A month with no objects
                            // shows 0 instead of dividing by zero.
                            val percent = if (it.allObjectsCount > 0)
                                (it.completedObjectsCount * 100) / it.allObjectsCount
                            else
                                0

                            progressBar.invalidateDrawable(percent)
                            progressBar.progress = percent

                            tvProgressBarLabel.text = percent.toString()

                            monthLabel.text = calendar.time.toStringFormat("MMM")
                        } ?: return
                    } ?: return

                    // Incremented only after a cell is filled, so cell n reads entry n across all
                    // rows, in order.
                    index++
                }
            }

            containerBackground?.let { setBackground(it) }
        }
    }
}
