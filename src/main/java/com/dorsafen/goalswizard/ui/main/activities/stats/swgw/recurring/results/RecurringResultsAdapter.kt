/*
 * Shows one card per recurring task, with a row of bars that charts how far each period reached,
 * using a week, month or year layout for the whole list. setData stores a TrackingHistoryType and
 * a list of triples, then asks for a full rebind. getItemViewType turns the type into 0, 1 or 2,
 * so onCreateViewHolder inflates the matching binding. Each holder's onBind walks the (label,
 * fraction) pairs by index and hands each slot to setView, which sizes the bar's container and
 * picks a gradient by threshold. Then the header is filled from the occurrence's task: title,
 * footer icon and styled repetition text, target text, flavor backgrounds, and a click that
 * forwards the task to targetClickListener.
 */
package com.dorsafen.goalswizard.ui.main.activities.stats.swgw.recurring.results

import android.content.Context
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import com.dorsafen.goalswizard.ApplicationUtil
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.RecurringResultsLastMonthRvItemBinding
import com.dorsafen.goalswizard.databinding.RecurringResultsLastWeekRvItemBinding
import com.dorsafen.goalswizard.databinding.RecurringResultsLastYearRvItemBinding
import com.dorsafen.goalswizard.ui.main.TargetClickListener
import com.dorsafen.goalswizard.ui.main.habits.tracking.trakinghistory.TrackingHistoryType
import com.dorsafen.goalswizard.ui.setTextAppearance
import com.dorsafen.goalswizard.wizard.decimalTrackHabit
import com.dorsafen.goalswizard.wizard.database.models.ActivityType
import com.dorsafen.goalswizard.wizard.database.models.PriorityType
import com.dorsafen.goalswizard.wizard.database.models.Task
import com.dorsafen.goalswizard.wizard.database.models.TaskOccurrence

/**
 * The holders are inner classes, so every holder reaches targetClickListener and the shared
 * private helpers below through this adapter instance. The adapter holds only two pieces of state,
 * the layout type and the list, and both are replaced together in setData.
 */
class RecurringResultsAdapter(
    private val targetClickListener: TargetClickListener
) : RecyclerView.Adapter<RecurringResultsAdapter.RecurringResultsViewHolder>() {

    /**
     * Applies to every row at once rather than per item. It starts as Week, so before the first
     * setData, or after setData(null), every row would use the seven-bar week layout.
     */
    private var itemViewType: TrackingHistoryType = TrackingHistoryType.Week
    /**
     * Per row: first is the occurrence whose task fills the header and footer. Second is the
     * ordered (label, fraction) pairs, one per bar slot. Third is the value getTarget formats into
     * the target label. Null means the list shows no rows.
     */
    private var data: List<Triple<TaskOccurrence, List<Pair<String, Double>>, Double>>? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecurringResultsViewHolder {
        LayoutInflater.from(parent.context).run {
            // The layout comes from the viewType reported by getItemViewType, which follows the
            // adapter-wide itemViewType set in setData.
            return when (viewType) {
                // 0 is the week layout: seven bars, each with its own day label.
                0 -> {
                    LastWeekViewHolder(
                        RecurringResultsLastWeekRvItemBinding.inflate(
                            LayoutInflater.from(parent.context),
                            parent,
                            false
                        )
                    )
                }
                // 1 is the month layout: 31 bars, of which seven carry a day label.
                1 -> {
                    LastMonthViewHolder(
                        RecurringResultsLastMonthRvItemBinding.inflate(
                            LayoutInflater.from(parent.context),
                            parent,
                            false
                        )
                    )
                }
                else -> {
                    // Any other value, which getItemViewType only ever gives as 2, inflates the
                    // year layout with 13 bars and five month labels.
                    LastYearViewHolder(
                        RecurringResultsLastYearRvItemBinding.inflate(
                            LayoutInflater.from(parent.context),
                            parent,
                            false
                        )
                    )
                }
            }
        }
    }

    /**
     * Every position gets the same value, because the type is adapter-wide. RecyclerView keeps
     * recycled holders apart by this value, so after switching from Week to Month the old week
     * holders are not bound to month rows. The mapping has to agree with the branches in
     * onCreateViewHolder: Week 0, Month 1, anything else 2.
     */
    override fun getItemViewType(position: Int): Int = when (itemViewType) {
        TrackingHistoryType.Week -> 0
        TrackingHistoryType.Month -> 1
        else -> 2
    }

    /**
     * data is non-null whenever getItemCount is above zero, so in normal use position is in range.
     * When data is null there are no positions and nothing is bound.
     */
    override fun onBindViewHolder(holder: RecurringResultsViewHolder, position: Int) {
        data?.get(position)?.let { holder.onBind(it) }
    }

    /**
     * A null list counts as empty, so the list shows no rows instead of failing.
     */
    override fun getItemCount(): Int = data?.size ?: 0

    /**
     * Stores the layout type and the list from one pair so they never disagree. A null pair resets
     * the type to Week and clears the list. The list reference itself is kept, so rows reflect its
     * contents at the time each one is bound.
     */
    fun setData(pair: Pair<TrackingHistoryType, List<Triple<TaskOccurrence, List<Pair<String, Double>>, Double>>>?) {
        // Only the pair as a whole can be null here. When it is, Week is used, just as at
        // construction.
        itemViewType = pair?.first ?: TrackingHistoryType.Week
        data = pair?.second
        // Runs after both fields are assigned, so the rebind it triggers reads the new view type
        // and the new list together. It rebinds every row, because a type switch changes the
        // layout of all rows at once.
        notifyDataSetChanged()
    }

    /**
     * Week layout with seven slots. Each slot has a label, a bar view and a percent container, all
     * filled from one (label, fraction) pair.
     */
    inner class LastWeekViewHolder(
        binding: RecurringResultsLastWeekRvItemBinding
    ) : RecurringResultsViewHolder(binding.root) {
        /**
         * Labels for the seven slots. Every pair's label is shown here, unlike the month and year
         * layouts, which label only some slots.
         */
        private val day1: TextView = binding.recurringResultsDay1Week
        private val day2: TextView = binding.recurringResultsDay2Week
        private val day3: TextView = binding.recurringResultsDay3Week
        private val day4: TextView = binding.recurringResultsDay4Week
        private val day5: TextView = binding.recurringResultsDay5Week
        private val day6: TextView = binding.recurringResultsDay6Week
        private val day7: TextView = binding.recurringResultsDay7Week
        /**
         * Bar views. Each gets its gradient from setViewBackground based on that slot's fraction.
         */
        private val view1: View = binding.includeView1Week.trackingHistoryView
        private val view2: View = binding.includeView2Week.trackingHistoryView
        private val view3: View = binding.includeView3Week.trackingHistoryView
        private val view4: View = binding.includeView4Week.trackingHistoryView
        private val view5: View = binding.includeView5Week.trackingHistoryView
        private val view6: View = binding.includeView6Week.trackingHistoryView
        private val view7: View = binding.includeView7Week.trackingHistoryView
        /**
         * Containers from the same included layout as the matching viewN. setViewHeight sets their
         * height fraction, which sets how tall that slot's bar is drawn.
         */
        private val percentContainer1: ConstraintLayout =
            binding.includeView1Week.percentContainer
        private val percentContainer2: ConstraintLayout =
            binding.includeView2Week.percentContainer
        private val percentContainer3: ConstraintLayout =
            binding.includeView3Week.percentContainer
        private val percentContainer4: ConstraintLayout =
            binding.includeView4Week.percentContainer
        private val percentContainer5: ConstraintLayout =
            binding.includeView5Week.percentContainer
        private val percentContainer6: ConstraintLayout =
            binding.includeView6Week.percentContainer
        private val percentContainer7: ConstraintLayout =
            binding.includeView7Week.percentContainer
        /**
         * Header labels from the shared title include: task name, footer with priority icon and
         * repetition text, and target text with its own background.
         */
        private val labelTitle: TextView =
            binding.includeRecurringResultTitleWeek.recurringResultItemTitle
        private val labelFooter: TextView =
            binding.includeRecurringResultTitleWeek.recurringResultItemFooterLabel
        private val labelTarget: TextView =
            binding.includeRecurringResultTitleWeek.recurringResultItemTarget
        /**
         * Card container that gets the bottom-corner background in onBind.
         */
        private val recurringResultsWeekContainer: ConstraintLayout =
            binding.recurringResultsWeekContainer

        /**
         * Pair i fills slot i + 1. Slots with no matching pair are not touched, so when a recycled
         * holder gets fewer than seven pairs, the missing slots keep their old label, height and
         * gradient. For example, five pairs update slots 1 to 5 and leave 6 and 7 as they were.
         * Pairs past index 6 match no branch of the when and are dropped.
         */
        override fun onBind(triple: Triple<TaskOccurrence, List<Pair<String, Double>>, Double>) {
            val taskOccurrence = triple.first
            val results = triple.second
            itemView.context.run {
                // indices is empty for an empty list, so the loop does nothing and no bar changes.
                for (i in results.indices) {
                    // The Double fraction is narrowed to Float for layout use. For example, 0.5
                    // becomes 0.5f, so the bar's container takes half its parent's height and
                    // setViewBackground picks the middle gradient.
                    results[i].first.let { name ->
                        results[i].second.toFloat().let { percent ->
                            when (i) {
                                // this is the item view's context, taken from the surrounding run
                                // block. It is what setView uses to load the gradient drawables.
                                0 -> setView(
                                    day1,
                                    view1,
                                    percentContainer1,
                                    this,
                                    name,
                                    percent
                                )
                                1 -> setView(
                                    day2,
                                    view2,
                                    percentContainer2,
                                    this,
                                    name,
                                    percent
                                )
                                2 -> setView(
                                    day3,
                                    view3,
                                    percentContainer3,
                                    this,
                                    name,
                                    percent
                                )
                                3 -> setView(
                                    day4,
                                    view4,
                                    percentContainer4,
                                    this,
                                    name,
                                    percent
                                )
                                4 -> setView(
                                    day5,
                                    view5,
                                    percentContainer5,
                                    this,
                                    name,
                                    percent
                                )
                                5 -> setView(
                                    day6,
                                    view6,
                                    percentContainer6,
                                    this,
                                    name,
                                    percent
                                )
                                6 -> setView(
                                    day7,
                                    view7,
                                    percentContainer7,
                                    this,
                                    name,
                                    percent
                                )
                            }
                        }
                    }
                }
            }
            // The bars are already drawn at this point. Without a task, the title, target label
            // and click listener are cleared, while the footer and backgrounds keep whatever this
            // holder's previous binding set.
            val task = taskOccurrence.task ?: run {
                labelTitle.text = ""
                labelTarget.text = ""
                itemView.setOnClickListener(null)
                return
            }
            // A task with a null name shows an empty title rather than the text "null".
            labelTitle.text = task.name ?: ""
            // Called only after the null check above, so setFooter's own check for a missing task
            // always passes from here.
            setFooter(itemView.context, labelFooter, taskOccurrence)
            // triple.third is the value passed as maxTarget. The task's numericalTarget and
            // unitName complete the text.
            labelTarget.text = getTarget(triple.third, task)
            itemView.context.run {
                // The target label gets the no-radius background and the card gets the
                // bottom-corner one. Both are tinted with the same card color, so the two pieces
                // read as one card.
                setBackground(this, labelTarget)
                setBackgroundCornerBottom(this, recurringResultsWeekContainer)
            }
            // The listener is replaced on every bind and captures this row's task. Because of
            // that, a recycled holder never reports the task it showed before.
            itemView.setOnClickListener {
                targetClickListener.onTargetClick(task)
            }
        }
    }

    /**
     * Month layout with 31 bar slots. Only slots 1, 6, 11, 16, 21, 26 and 31 have a label view, so
     * pairs at indices 0, 5, 10, 15, 20, 25 and 30 show their labels and every other label is
     * dropped.
     */
    inner class LastMonthViewHolder(
        binding: RecurringResultsLastMonthRvItemBinding
    ) : RecurringResultsViewHolder(binding.root) {
        /**
         * Seven labels. Their names give the slot number each one sits under.
         */
        private val day1: TextView = binding.recurringResultsDay1Month
        private val day6: TextView = binding.recurringResultsDay6Month
        private val day11: TextView = binding.recurringResultsDay11Month
        private val day16: TextView = binding.recurringResultsDay16Month
        private val day21: TextView = binding.recurringResultsDay21Month
        private val day26: TextView = binding.recurringResultsDay26Month
        private val day31: TextView = binding.recurringResultsDay31Month
        /**
         * One bar per day slot, 31 in all. Each gets its gradient from setViewBackground.
         */
        private val view1: View = binding.includeView1Month.trackingHistoryView
        private val view2: View = binding.includeView2Month.trackingHistoryView
        private val view3: View = binding.includeView3Month.trackingHistoryView
        private val view4: View = binding.includeView4Month.trackingHistoryView
        private val view5: View = binding.includeView5Month.trackingHistoryView
        private val view6: View = binding.includeView6Month.trackingHistoryView
        private val view7: View = binding.includeView7Month.trackingHistoryView
        private val view8: View = binding.includeView8Month.trackingHistoryView
        private val view9: View = binding.includeView9Month.trackingHistoryView
        private val view10: View = binding.includeView10Month.trackingHistoryView
        private val view11: View = binding.includeView11Month.trackingHistoryView
        private val view12: View = binding.includeView12Month.trackingHistoryView
        private val view13: View = binding.includeView13Month.trackingHistoryView
        private val view14: View = binding.includeView14Month.trackingHistoryView
        private val view15: View = binding.includeView15Month.trackingHistoryView
        private val view16: View = binding.includeView16Month.trackingHistoryView
        private val view17: View = binding.includeView17Month.trackingHistoryView
        private val view18: View = binding.includeView18Month.trackingHistoryView
        private val view19: View = binding.includeView19Month.trackingHistoryView
        private val view20: View = binding.includeView20Month.trackingHistoryView
        private val view21: View = binding.includeView21Month.trackingHistoryView
        private val view22: View = binding.includeView22Month.trackingHistoryView
        private val view23: View = binding.includeView23Month.trackingHistoryView
        private val view24: View = binding.includeView24Month.trackingHistoryView
        private val view25: View = binding.includeView25Month.trackingHistoryView
        private val view26: View = binding.includeView26Month.trackingHistoryView
        private val view27: View = binding.includeView27Month.trackingHistoryView
        private val view28: View = binding.includeView28Month.trackingHistoryView
        private val view29: View = binding.includeView29Month.trackingHistoryView
        private val view30: View = binding.includeView30Month.trackingHistoryView
        private val view31: View = binding.includeView31Month.trackingHistoryView
        /**
         * One container per slot. Its height fraction from setViewHeight sets how tall the
         * matching viewN bar appears.
         */
        private val percentContainer1: ConstraintLayout =
            binding.includeView1Month.percentContainer
        private val percentContainer2: ConstraintLayout =
            binding.includeView2Month.percentContainer
        private val percentContainer3: ConstraintLayout =
            binding.includeView3Month.percentContainer
        private val percentContainer4: ConstraintLayout =
            binding.includeView4Month.percentContainer
        private val percentContainer5: ConstraintLayout =
            binding.includeView5Month.percentContainer
        private val percentContainer6: ConstraintLayout =
            binding.includeView6Month.percentContainer
        private val percentContainer7: ConstraintLayout =
            binding.includeView7Month.percentContainer
        private val percentContainer8: ConstraintLayout =
            binding.includeView8Month.percentContainer
        private val percentContainer9: ConstraintLayout =
            binding.includeView9Month.percentContainer
        private val percentContainer10: ConstraintLayout =
            binding.includeView10Month.percentContainer
        private val percentContainer11: ConstraintLayout =
            binding.includeView11Month.percentContainer
        private val percentContainer12: ConstraintLayout =
            binding.includeView12Month.percentContainer
        private val percentContainer13: ConstraintLayout =
            binding.includeView13Month.percentContainer
        private val percentContainer14: ConstraintLayout =
            binding.includeView14Month.percentContainer
        private val percentContainer15: ConstraintLayout =
            binding.includeView15Month.percentContainer
        private val percentContainer16: ConstraintLayout =
            binding.includeView16Month.percentContainer
        private val percentContainer17: ConstraintLayout =
            binding.includeView17Month.percentContainer
        private val percentContainer18: ConstraintLayout =
            binding.includeView18Month.percentContainer
        private val percentContainer19: ConstraintLayout =
            binding.includeView19Month.percentContainer
        private val percentContainer20: ConstraintLayout =
            binding.includeView20Month.percentContainer
        private val percentContainer21: ConstraintLayout =
            binding.includeView21Month.percentContainer
        private val percentContainer22: ConstraintLayout =
            binding.includeView22Month.percentContainer
        private val percentContainer23: ConstraintLayout =
            binding.includeView23Month.percentContainer
        private val percentContainer24: ConstraintLayout =
            binding.includeView24Month.percentContainer
        private val percentContainer25: ConstraintLayout =
            binding.includeView25Month.percentContainer
        private val percentContainer26: ConstraintLayout =
            binding.includeView26Month.percentContainer
        private val percentContainer27: ConstraintLayout =
            binding.includeView27Month.percentContainer
        private val percentContainer28: ConstraintLayout =
            binding.includeView28Month.percentContainer
        private val percentContainer29: ConstraintLayout =
            binding.includeView29Month.percentContainer
        private val percentContainer30: ConstraintLayout =
            binding.includeView30Month.percentContainer
        private val percentContainer31: ConstraintLayout =
            binding.includeView31Month.percentContainer
        /**
         * Same header include as the week layout, bound the same way.
         */
        private val labelTitle: TextView =
            binding.includeRecurringResultTitleMonth.recurringResultItemTitle
        private val labelFooter: TextView =
            binding.includeRecurringResultTitleMonth.recurringResultItemFooterLabel
        private val labelTarget: TextView =
            binding.includeRecurringResultTitleMonth.recurringResultItemTarget
        /**
         * Card container that gets the bottom-corner background.
         */
        private val recurringResultsMonthContainer: ConstraintLayout =
            binding.recurringResultsMonthContainer

        /**
         * Pair i fills slot i + 1, as in the week holder. With fewer than 31 pairs, for a short
         * month, the slots past the end keep whatever the holder showed last. For example, with 28
         * pairs, slots 29 to 31 and the day31 label are not updated. Pairs past index 30 are
         * dropped.
         */
        override fun onBind(triple: Triple<TaskOccurrence, List<Pair<String, Double>>, Double>) {
            val taskOccurrence = triple.first
            val results = triple.second
            itemView.context.run {
                for (i in results.indices) {
                    results[i].first.let { name ->
                        results[i].second.toFloat().let { percent ->
                            // Only every fifth day carries a label
                            when (i) {
                                // Index 0 is a labelled slot, so pair 0's label is written to
                                // day1.
                                0 -> setView(
                                    day1,
                                    view1,
                                    percentContainer1,
                                    this,
                                    name,
                                    percent
                                )
                                // A null label view with an empty name makes setView skip the
                                // text. Only the bar height and gradient are set.
                                1 -> setView(
                                    null,
                                    view2,
                                    percentContainer2,
                                    this,
                                    "",
                                    percent
                                )
                                2 -> setView(
                                    null,
                                    view3,
                                    percentContainer3,
                                    this,
                                    "",
                                    percent
                                )
                                3 -> setView(
                                    null,
                                    view4,
                                    percentContainer4,
                                    this,
                                    "",
                                    percent
                                )
                                4 -> setView(
                                    null,
                                    view5,
                                    percentContainer5,
                                    this,
                                    "",
                                    percent
                                )
                                // Index 5 is the second labelled slot, showing pair 5's label
                                // under day6.
                                5 -> setView(
                                    day6,
                                    view6,
                                    percentContainer6,
                                    this,
                                    name,
                                    percent
                                )
                                6 -> setView(
                                    null,
                                    view7,
                                    percentContainer7,
                                    this,
                                    "",
                                    percent
                                )
                                7 -> setView(
                                    null,
                                    view8,
                                    percentContainer8,
                                    this,
                                    "",
                                    percent
                                )
                                8 -> setView(
                                    null,
                                    view9,
                                    percentContainer9,
                                    this,
                                    "",
                                    percent
                                )
                                9 -> setView(
                                    null,
                                    view10,
                                    percentContainer10,
                                    this,
                                    "",
                                    percent
                                )
                                // Index 10 is labelled, so pair 10's label goes to day11.
                                10 -> setView(
                                    day11,
                                    view11,
                                    percentContainer11,
                                    this,
                                    name,
                                    percent
                                )
                                11 -> setView(
                                    null,
                                    view12,
                                    percentContainer12,
                                    this,
                                    "",
                                    percent
                                )
                                12 -> setView(
                                    null,
                                    view13,
                                    percentContainer13,
                                    this,
                                    "",
                                    percent
                                )
                                13 -> setView(
                                    null,
                                    view14,
                                    percentContainer14,
                                    this,
                                    "",
                                    percent
                                )
                                14 -> setView(
                                    null,
                                    view15,
                                    percentContainer15,
                                    this,
                                    "",
                                    percent
                                )
                                // Index 15 is labelled, so pair 15's label goes to day16.
                                15 -> setView(
                                    day16,
                                    view16,
                                    percentContainer16,
                                    this,
                                    name,
                                    percent
                                )
                                16 -> setView(
                                    null,
                                    view17,
                                    percentContainer17,
                                    this,
                                    "",
                                    percent
                                )
                                17 -> setView(
                                    null,
                                    view18,
                                    percentContainer18,
                                    this,
                                    "",
                                    percent
                                )
                                18 -> setView(
                                    null,
                                    view19,
                                    percentContainer19,
                                    this,
                                    "",
                                    percent
                                )
                                19 -> setView(
                                    null,
                                    view20,
                                    percentContainer20,
                                    this,
                                    "",
                                    percent
                                )
                                // Index 20 is labelled, so pair 20's label goes to day21.
                                20 -> setView(
                                    day21,
                                    view21,
                                    percentContainer21,
                                    this,
                                    name,
                                    percent
                                )
                                21 -> setView(
                                    null,
                                    view22,
                                    percentContainer22,
                                    this,
                                    "",
                                    percent
                                )
                                22 -> setView(
                                    null,
                                    view23,
                                    percentContainer23,
                                    this,
                                    "",
                                    percent
                                )
                                23 -> setView(
                                    null,
                                    view24,
                                    percentContainer24,
                                    this,
                                    "",
                                    percent
                                )
                                24 -> setView(
                                    null,
                                    view25,
                                    percentContainer25,
                                    this,
                                    "",
                                    percent
                                )
                                // Index 25 is labelled, so pair 25's label goes to day26.
                                25 -> setView(
                                    day26,
                                    view26,
                                    percentContainer26,
                                    this,
                                    name,
                                    percent
                                )
                                26 -> setView(
                                    null,
                                    view27,
                                    percentContainer27,
                                    this,
                                    "",
                                    percent
                                )
                                27 -> setView(
                                    null,
                                    view28,
                                    percentContainer28,
                                    this,
                                    "",
                                    percent
                                )
                                28 -> setView(
                                    null,
                                    view29,
                                    percentContainer29,
                                    this,
                                    "",
                                    percent
                                )
                                29 -> setView(
                                    null,
                                    view30,
                                    percentContainer30,
                                    this,
                                    "",
                                    percent
                                )
                                // Index 30 is the last slot and is labelled. It is reached only
                                // when the list has all 31 pairs.
                                30 -> setView(
                                    day31,
                                    view31,
                                    percentContainer31,
                                    this,
                                    name,
                                    percent
                                )
                            }
                        }
                    }
                }
            }
            // Same early return as the week row. The bars are drawn, the title, target and
            // listener are cleared, and the rest is not updated.
            val task = taskOccurrence.task ?: run {
                labelTitle.text = ""
                labelTarget.text = ""
                itemView.setOnClickListener(null)
                return
            }
            // As in the week holder, a null name becomes an empty title.
            labelTitle.text = task.name ?: ""
            itemView.context.run {
                // Gets the same icon and styled repetition text as the other layouts, because
                // setFooter is shared.
                setFooter(this, labelFooter, taskOccurrence)
            }
            // Formatted by the shared getTarget, so every layout shows the same target text for
            // the same data.
            labelTarget.text = getTarget(triple.third, task)
            itemView.context.run {
                setBackground(this, labelTarget)
                setBackgroundCornerBottom(this, recurringResultsMonthContainer)
            }
            // Replaced on every bind, so the click always reports the task shown now.
            itemView.setOnClickListener {
                targetClickListener.onTargetClick(task)
            }
        }
    }

    /**
     * Year layout with 13 bar slots. Only slots 1, 4, 7, 10 and 13 have label views, so pairs at
     * indices 0, 3, 6, 9 and 12 show their labels and the others are dropped.
     */
    inner class LastYearViewHolder(
        binding: RecurringResultsLastYearRvItemBinding
    ) : RecurringResultsViewHolder(binding.root) {
        /**
         * Five labels, placed every third slot.
         */
        private val month1: TextView = binding.recurringResultsYearMonth1
        private val month4: TextView = binding.recurringResultsYearMonth4
        private val month7: TextView = binding.recurringResultsYearMonth7
        private val month10: TextView = binding.recurringResultsYearMonth10
        private val month13: TextView = binding.recurringResultsYearMonth13
        /**
         * Thirteen bar views. Each gets its gradient from its fraction through setViewBackground.
         */
        private val view1: View = binding.includeView1Year.trackingHistoryView
        private val view2: View = binding.includeView2Year.trackingHistoryView
        private val view3: View = binding.includeView3Year.trackingHistoryView
        private val view4: View = binding.includeView4Year.trackingHistoryView
        private val view5: View = binding.includeView5Year.trackingHistoryView
        private val view6: View = binding.includeView6Year.trackingHistoryView
        private val view7: View = binding.includeView7Year.trackingHistoryView
        private val view8: View = binding.includeView8Year.trackingHistoryView
        private val view9: View = binding.includeView9Year.trackingHistoryView
        private val view10: View = binding.includeView10Year.trackingHistoryView
        private val view11: View = binding.includeView11Year.trackingHistoryView
        private val view12: View = binding.includeView12Year.trackingHistoryView
        private val view13: View = binding.includeView13Year.trackingHistoryView
        /**
         * Thirteen containers. Each one's height fraction sets the height of the matching bar.
         */
        private val percentContainer1: ConstraintLayout =
            binding.includeView1Year.percentContainer
        private val percentContainer2: ConstraintLayout =
            binding.includeView2Year.percentContainer
        private val percentContainer3: ConstraintLayout =
            binding.includeView3Year.percentContainer
        private val percentContainer4: ConstraintLayout =
            binding.includeView4Year.percentContainer
        private val percentContainer5: ConstraintLayout =
            binding.includeView5Year.percentContainer
        private val percentContainer6: ConstraintLayout =
            binding.includeView6Year.percentContainer
        private val percentContainer7: ConstraintLayout =
            binding.includeView7Year.percentContainer
        private val percentContainer8: ConstraintLayout =
            binding.includeView8Year.percentContainer
        private val percentContainer9: ConstraintLayout =
            binding.includeView9Year.percentContainer
        private val percentContainer10: ConstraintLayout =
            binding.includeView10Year.percentContainer
        private val percentContainer11: ConstraintLayout =
            binding.includeView11Year.percentContainer
        private val percentContainer12: ConstraintLayout =
            binding.includeView12Year.percentContainer
        private val percentContainer13: ConstraintLayout =
            binding.includeView13Year.percentContainer
        private val labelTitle: TextView =
            binding.includeRecurringResultTitleYear.recurringResultItemTitle
        private val labelFooter: TextView =
            binding.includeRecurringResultTitleYear.recurringResultItemFooterLabel
        private val labelTarget: TextView =
            binding.includeRecurringResultTitleYear.recurringResultItemTarget
        private val recurringResultsYearContainer: ConstraintLayout =
            binding.recurringResultsYearContainer

        /**
         * Pair i fills slot i + 1. Fewer than 13 pairs leave the later slots as they were on this
         * holder's last bind, and pairs past index 12 are dropped.
         */
        override fun onBind(triple: Triple<TaskOccurrence, List<Pair<String, Double>>, Double>) {
            val taskOccurrence = triple.first
            val results = triple.second
            itemView.context.run {
                for (i in results.indices) {
                    results[i].first.let { name ->
                        results[i].second.toFloat().let { percent ->
                            // Only every third month carries a label
                            when (i) {
                                // Index 0 is labelled, so pair 0's label goes to month1.
                                0 -> setView(
                                    month1,
                                    view1,
                                    percentContainer1,
                                    this,
                                    name,
                                    percent
                                )
                                // Unlabelled slot: a null view and an empty name, so only the
                                // height and gradient change.
                                1 -> setView(
                                    null,
                                    view2,
                                    percentContainer2,
                                    this,
                                    "",
                                    percent
                                )
                                2 -> setView(
                                    null,
                                    view3,
                                    percentContainer3,
                                    this,
                                    "",
                                    percent
                                )
                                // Index 3 is labelled, so pair 3's label goes to month4.
                                3 -> setView(
                                    month4,
                                    view4,
                                    percentContainer4,
                                    this,
                                    name,
                                    percent
                                )
                                4 -> setView(
                                    null,
                                    view5,
                                    percentContainer5,
                                    this,
                                    "",
                                    percent
                                )
                                5 -> setView(
                                    null,
                                    view6,
                                    percentContainer6,
                                    this,
                                    "",
                                    percent
                                )
                                // Index 6 is labelled, so pair 6's label goes to month7.
                                6 -> setView(
                                    month7,
                                    view7,
                                    percentContainer7,
                                    this,
                                    name,
                                    percent
                                )
                                7 -> setView(
                                    null,
                                    view8,
                                    percentContainer8,
                                    this,
                                    "",
                                    percent
                                )
                                8 -> setView(
                                    null,
                                    view9,
                                    percentContainer9,
                                    this,
                                    "",
                                    percent
                                )
                                // Index 9 is labelled, so pair 9's label goes to month10.
                                9 -> setView(
                                    month10,
                                    view10,
                                    percentContainer10,
                                    this,
                                    name,
                                    percent
                                )
                                10 -> setView(
                                    null,
                                    view11,
                                    percentContainer11,
                                    this,
                                    "",
                                    percent
                                )
                                11 -> setView(
                                    null,
                                    view12,
                                    percentContainer12,
                                    this,
                                    "",
                                    percent
                                )
                                // Index 12 is the last slot and is labelled. It is reached only
                                // when the list has 13 pairs.
                                12 -> setView(
                                    month13,
                                    view13,
                                    percentContainer13,
                                    this,
                                    name,
                                    percent
                                )
                            }
                        }
                    }
                }
            }
            // Same early return as the week row. The bars are drawn, the title, target and
            // listener are cleared, and the rest is not updated.
            val task = taskOccurrence.task ?: run {
                labelTitle.text = ""
                labelTarget.text = ""
                itemView.setOnClickListener(null)
                return
            }
            // A null name becomes an empty title, as in the other holders.
            labelTitle.text = task.name ?: ""
            itemView.context.run {
                setFooter(this, labelFooter, taskOccurrence)
            }
            // triple.third and the task's target and unit make up the label text, through the same
            // getTarget.
            labelTarget.text = getTarget(triple.third, task)
            itemView.context.run {
                setBackground(this, labelTarget)
                setBackgroundCornerBottom(this, recurringResultsYearContainer)
            }
            // Replaced on every bind, so a recycled holder forwards only the task it shows now.
            itemView.setOnClickListener {
                targetClickListener.onTargetClick(task)
            }
        }
    }

    /**
     * The adapter's generic type. onBindViewHolder calls onBind only through this base, so any new
     * layout must subclass it and handle the triple itself.
     */
    abstract class RecurringResultsViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        /**
         * Gets the whole row triple. Each implementation decides how many pairs it shows and which
         * slots carry labels.
         */
        abstract fun onBind(triple: Triple<TaskOccurrence, List<Pair<String, Double>>, Double>)
    }

    /**
     * Fills one bar slot. The label is written only when a label view is given, so unlabelled
     * month and year slots pass null and their name is ignored. Height and gradient depend only on
     * percent and are set independently, so their order does not matter.
     */
    private fun setView(
        textViewName: TextView?,
        view: View,
        percentContainer: ConstraintLayout,
        context: Context,
        name: String,
        percent: Float
    ) {
        textViewName?.text = name
        setViewHeight(percentContainer, percent)
        setViewBackground(view, context, percent)
    }

    /**
     * Sets the footer's start icon from the task's activity type and priority, then sets its text
     * from repetitionText2. The styling depends on whether the occurrence is completed. With no
     * task it returns without touching the label.
     */
    private fun setFooter(
        context: Context,
        labelFooter: TextView,
        taskOccurrence: TaskOccurrence
    ) {
        val task = taskOccurrence.task ?: return
        // Highest and High priority get the same icon whatever the activity type. Only the
        // fallback icon differs: habits get the one-time gray icon and every other activity type
        // gets the recurring gray icon. The zeros leave the top, end and bottom drawables empty.
        labelFooter.setCompoundDrawablesWithIntrinsicBounds(
            when (task.activityType) {
                ActivityType.Habit -> {
                    when (task.priorityLevel) {
                        PriorityType.Highest -> R.drawable.ic_highest
                        PriorityType.High -> R.drawable.ic_high
                        else -> R.drawable.ic_habit_one_time_gray
                    }
                }
                else -> {
                    when (task.priorityLevel) {
                        PriorityType.Highest -> R.drawable.ic_highest
                        PriorityType.High -> R.drawable.ic_high
                        else -> R.drawable.ic_recurring_gray
                    }
                }
            }, 0, 0, 0
        )
        // The starting color depends on the completion state: bali_hai for a completed occurrence,
        // the item date color otherwise. Two more setTextAppearance calls follow, one with the
        // semi-bold font and digit = true, then one with the regular font and digit = false. What
        // each of these does to the text is decided by setTextAppearance.
        labelFooter.text =
            (if (taskOccurrence.isCompleted) {
                task.repetitionText2.setTextAppearance(
                    integer = ContextCompat.getColor(context, R.color.bali_hai)
                )
            } else task.repetitionText2.setTextAppearance(
                integer = ContextCompat.getColor(context, R.color.rv_item_date_text_color)
            ))
                .setTextAppearance(
                    typeface = ResourcesCompat.getFont(context, R.font.sf_pro_text_semi_bold),
                    digit = true
                ).setTextAppearance(
                    typeface = ResourcesCompat.getFont(context, R.font.sf_pro_text_regular),
                    digit = false
                )
    }

    /**
     * Formats the target label as a number, a space and the task's unit. The number is written as
     * a truncated whole number only when maxTarget is above 10 and not above numericalTarget. A
     * null numericalTarget counts as 0.0. In every other case decimalTrackHabit formats it.
     */
    private fun getTarget(
        maxTarget: Double,
        task: Task
    ): String {
        val target: String =
            if (maxTarget > 10) {
                // The elvis operator binds tighter than the comparison, so this reads maxTarget <=
                // (numericalTarget ?: 0.0). Example: maxTarget 12.7 with target 20.0 gives "12".
                // With target 10.0 or null, the value goes to decimalTrackHabit instead.
                if (maxTarget <= task.numericalTarget ?: 0.0) {
                    // toLong truncates toward zero rather than rounding, so 12.7 becomes 12 and
                    // 19.99 becomes 19.
                    maxTarget.toLong().toString()
                } else {
                    decimalTrackHabit(maxTarget)
                }
            } else {
                // Values of 10 or less, 10 itself included, always go through decimalTrackHabit,
                // whatever the task's target is.
                decimalTrackHabit(maxTarget)
            }
        // The unit is appended after one space, for example "12" plus the unit name.
        return "$target ${task.unitName}"
    }

    /**
     * Gives the target label the no-radius card background. "SuccessWizard" and "GoalsWizard" each
     * have their own drawable, and any other flavor string falls through to the pw variant.
     */
    private fun setBackground(context: Context, view: View) {
        view.background =
            ContextCompat.getDrawable(
                context,
                when (ApplicationUtil.flavor) {
                    "SuccessWizard" ->
                        R.drawable.today_item_normal_priority_background_no_radius_sw
                    "GoalsWizard" ->
                        R.drawable.today_item_normal_priority_background_no_radius_gw
                    else ->
                        R.drawable.today_item_normal_priority_background_no_radius_pw
                }
            )
        // SRC_IN keeps the drawable's shape and alpha and fills it with the card color, so each
        // flavor's shape is drawn in the same color.
        view.background.setColorFilter(
            ContextCompat.getColor(context, ApplicationUtil.color.cardDetailsColor()),
            PorterDuff.Mode.SRC_IN
        )
    }

    /**
     * Gives the card container the bottom-corner background, picking the drawable by flavor in the
     * same way as setBackground, with the pw variant for any unmatched flavor.
     */
    private fun setBackgroundCornerBottom(
        context: Context, view: View
    ) {
        view.background =
            ContextCompat.getDrawable(
                context,
                when (ApplicationUtil.flavor) {
                    "SuccessWizard" ->
                        R.drawable.today_item_normal_priority_background_corners_bottom_sw
                    "GoalsWizard" ->
                        R.drawable.today_item_normal_priority_background_corners_bottom_gw
                    else ->
                        R.drawable.today_item_normal_priority_background_corners_bottom_pw
                }
            )
        // Same tint as the target label, so the container and the label get the same fill color.
        view.background.setColorFilter(
            ContextCompat.getColor(context, ApplicationUtil.color.cardDetailsColor()),
            PorterDuff.Mode.SRC_IN
        )
    }

    /**
     * Picks one of three gradients from the fraction. Above 0.67 gets gradient 3, above 0.33 gets
     * gradient 2, and everything else gets gradient 1. Both bounds are strict, so exactly 0.67
     * gets gradient 2 and exactly 0.33 gets gradient 1. Zero and negative fractions also get
     * gradient 1.
     */
    private fun setViewBackground(view: View, context: Context, percent: Float) {
        view.background =
            when {
                percent > 0.67f -> {
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.tracking_history_3_gradient
                    )
                }
                percent > 0.33f -> {
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.tracking_history_2_gradient
                    )
                }
                else -> {
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.tracking_history_1_gradient
                    )
                }
            }
    }

    /**
     * Sets the container's height as a fraction of its ConstraintLayout parent. For example, 0.25f
     * gives a quarter of the parent's height. The cast fails with ClassCastException if the
     * container's parent layout params are not ConstraintLayout.LayoutParams.
     */
    private fun setViewHeight(
        percentContainer: ConstraintLayout, percent: Float
    ) {
        val layoutParams =
            percentContainer.layoutParams as ConstraintLayout.LayoutParams
        // matchConstraintPercentHeight takes effect only when the container's height is
        // match-constraint in its layout.
        layoutParams.matchConstraintPercentHeight = percent
        // The layout params are changed in place rather than set again, so this call is what gets
        // the new height measured. Without it, a rebound bar could keep its previous height until
        // something else triggers a layout.
        percentContainer.requestLayout()
    }
}
