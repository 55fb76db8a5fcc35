/*
 * Renders a list of per-task time charts, one row per task occurrence, each drawn as a week, month
 * or year of vertical bars. A caller passes setData a history type and rows of (occurrence, list
 * of label-and-fraction pairs, target value). The adapter stores the type and reports it as the
 * view type of every row, so all rows share one of three holder layouts. Each holder walks its
 * pairs in order and sizes and colors one bar per index through setView. It then fills the shared
 * header and footer from the occurrence's task, paints flavor-specific tinted backgrounds, and
 * routes row clicks to the listener.
 */
package com.dorsafen.goalswizard.ui.main.activities.stats.swgw.recurring.time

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
import com.dorsafen.goalswizard.databinding.RecurringTimeLastMonthRvItemBinding
import com.dorsafen.goalswizard.databinding.RecurringTimeLastWeekRvItemBinding
import com.dorsafen.goalswizard.databinding.RecurringTimeLastYearRvItemBinding
import com.dorsafen.goalswizard.ui.setTextAppearance
import com.dorsafen.goalswizard.ui.main.TargetClickListener
import com.dorsafen.goalswizard.ui.main.habits.tracking.trakinghistory.TrackingHistoryType
import com.dorsafen.goalswizard.wizard.getDuration
import com.dorsafen.goalswizard.wizard.getTimeSpentTimeLogShort
import com.dorsafen.goalswizard.wizard.database.models.ActivityType
import com.dorsafen.goalswizard.wizard.database.models.PriorityType
import com.dorsafen.goalswizard.wizard.database.models.Task
import com.dorsafen.goalswizard.wizard.database.models.TaskOccurrence

/**
 * The listener lives as long as the adapter, and each fully bound row sends its own Task to it
 * when tapped. The holders are inner classes so they can reach the listener and the shared drawing
 * helpers (setView, setFooter, setBackground and the others).
 */
class RecurringTimeAdapter(private val targetClickListener: TargetClickListener) :
    RecyclerView.Adapter<RecurringTimeAdapter.RecurringTimeViewHolder>() {

    /**
     * Rows as last given to setData: the occurrence, its bar entries as (label, fraction of bar
     * height) pairs in bar order, and the value shown as the target text. The adapter keeps the
     * caller's list reference rather than a copy, so RecyclerView learns of later changes to that
     * list only when setData or another notify call runs.
     */
    private var data: MutableList<Triple<TaskOccurrence, MutableList<Pair<String, Double>>, Double>>? =
        null
    /**
     * This is reported as the view type of every row, so a change of type takes effect through the
     * notifyDataSetChanged in setData.
     */
    private var itemViewType = TrackingHistoryType.Week

    override fun getItemViewType(position: Int): Int {
        // Every position returns the same value, so a single RecyclerView never mixes layouts.
        // After the type changes, held holders of the old type no longer match and are not rebound
        // for the new rows.
        return itemViewType.ordinal
    }

    // The layout follows the viewType argument, which is the ordinal of the history type set in setData.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecurringTimeViewHolder {
        val inflater: LayoutInflater = LayoutInflater.from(parent.context)
        // Ordinal 0 builds the seven-bar layout, ordinal 1 the 31-bar layout, and any other
        // ordinal the 13-bar layout.
        return when (viewType) {
            // Each binding is inflated with attachToRoot false, because RecyclerView attaches the
            // item view itself.
            0 -> LastWeekViewHolder(
                RecurringTimeLastWeekRvItemBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false
                )
            )
            1 -> LastMonthViewHolder(
                RecurringTimeLastMonthRvItemBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false
                )
            )
            else -> LastYearViewHolder(
                RecurringTimeLastYearRvItemBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false
                )
            )
        }
    }

    override fun onBindViewHolder(holder: RecurringTimeViewHolder, position: Int) {
        // A row binds only while data is non-null; with null data the count is zero, so no
        // position is requested.
        data?.get(position)?.let { holder.onBind(it) }
    }

    override fun getItemCount(): Int {
        // Null data gives zero rows; otherwise the count is the list size.
        return data?.size?.minus(0) ?: 0
    }

    fun setData(data: Pair<TrackingHistoryType, MutableList<Triple<TaskOccurrence, MutableList<Pair<String, Double>>, Double>>>?) {
        // A null argument resets the type to Week and clears the rows, so the list shows nothing.
        itemViewType = data?.first ?: TrackingHistoryType.Week
        this.data = data?.second
        // A full refresh is what lets the shared view type change. RecyclerView drops its bound
        // rows and asks getItemViewType again for each one. For example, switching from Week to
        // Month with four rows gives four month holders, because no week holder matches the new
        // type.
        notifyDataSetChanged()
    }

    /**
     * Draws one bar: sets the optional label, then the bar's height, then its color band, with
     * height and color both taken from the same fraction. The month and year holders pass a null
     * TextView for unlabeled bars, and then the name is not used.
     */
    private fun setView(
        context: Context,
        textViewName: TextView?,
        view: View,
        percentContainer: ConstraintLayout,
        name: String,
        percent: Float
    ) {
        textViewName?.text = name
        setViewHeight(percentContainer, percent)
        setViewBackground(context, view, percent)
    }

    /**
     * Chooses one of three gradient drawables using strict greater-than thresholds. For example,
     * 0.8 gets the third gradient; 0.5 and exactly 0.67 get the second; 0.33, 0 and any negative
     * value get the first. The when serves only for its side effect, since every branch assigns
     * view.background.
     */
    private fun setViewBackground(context: Context, view: View, value: Float) =
        when {
            value > 0.67f -> {
                view.background =
                    ContextCompat.getDrawable(context, R.drawable.tracking_history_3_gradient)
            }
            value > 0.33f -> {
                view.background =
                    ContextCompat.getDrawable(context, R.drawable.tracking_history_2_gradient)
            }
            else -> {
                view.background =
                    ContextCompat.getDrawable(context, R.drawable.tracking_history_1_gradient)
            }
        }

    /**
     * Sets the container's height as a fraction through ConstraintLayout's percent height. The
     * value is therefore read on a 0 to 1 scale, not 0 to 100: for example, 0.25 asks for a
     * quarter of the constrained height.
     */
    private fun setViewHeight(percentContainer: ConstraintLayout, percent: Float) {
        // The cast requires the container's layout params to be ConstraintLayout.LayoutParams,
        // meaning its parent must be a ConstraintLayout; otherwise it throws ClassCastException.
        val params = percentContainer.layoutParams as ConstraintLayout.LayoutParams
        params.matchConstraintPercentHeight = percent
        // The params object is changed in place rather than reassigned, so an explicit
        // requestLayout is what triggers a new layout pass with the new height.
        percentContainer.requestLayout()
    }

    /**
     * A common base that lets the adapter hold three layouts under one type. Each subclass maps
     * list indices to its own fixed bars and fills the same header fields.
     */
    abstract class RecurringTimeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        abstract fun onBind(
            triple: Triple<TaskOccurrence, MutableList<Pair<String, Double>>, Double>
        )
    }

    /**
     * Seven-bar layout. The pair at index i drives day label i+1, bar view i+1 and container i+1,
     * so every bar is labeled.
     */
    inner class LastWeekViewHolder(binding: RecurringTimeLastWeekRvItemBinding) :
        RecurringTimeViewHolder(binding.root) {
        private val day1: TextView = binding.recurringTimeDay1Week
        private val day2: TextView = binding.recurringTimeDay2Week
        private val day3: TextView = binding.recurringTimeDay3Week
        private val day4: TextView = binding.recurringTimeDay4Week
        private val day5: TextView = binding.recurringTimeDay5Week
        private val day6: TextView = binding.recurringTimeDay6Week
        private val day7: TextView = binding.recurringTimeDay7Week
        /**
         * Each included bar layout supplies a colored view and its percent-sized container; the
         * view and container with the same number form one bar.
         */
        private val view1: View = binding.includeView1Week.trackingHistoryView
        private val view2: View = binding.includeView2Week.trackingHistoryView
        private val view3: View = binding.includeView3Week.trackingHistoryView
        private val view4: View = binding.includeView4Week.trackingHistoryView
        private val view5: View = binding.includeView5Week.trackingHistoryView
        private val view6: View = binding.includeView6Week.trackingHistoryView
        private val view7: View = binding.includeView7Week.trackingHistoryView

        private val percentContainer1: ConstraintLayout = binding.includeView1Week.percentContainer
        private val percentContainer2: ConstraintLayout = binding.includeView2Week.percentContainer
        private val percentContainer3: ConstraintLayout = binding.includeView3Week.percentContainer
        private val percentContainer4: ConstraintLayout = binding.includeView4Week.percentContainer
        private val percentContainer5: ConstraintLayout = binding.includeView5Week.percentContainer
        private val percentContainer6: ConstraintLayout = binding.includeView6Week.percentContainer
        private val percentContainer7: ConstraintLayout = binding.includeView7Week.percentContainer

        /**
         * The header and footer views come from one included title layout. The month and year
         * holders read the same ids from their own includes.
         */
        private val labelTitle: TextView = binding.includeRecurringTimeTitleWeek.recurringTimeItemTitle
        private val labelFooter: TextView = binding.includeRecurringTimeTitleWeek.recurringTimeItemFooterLabel
        private val labelTarget: TextView = binding.includeRecurringTimeTitleWeek.recurringTimeItemTimeSpent
        private val recurringTimeItemTimeDuration: TextView = binding.includeRecurringTimeTitleWeek.recurringTimeItemTimeDuration

        private val recurringTimeWeekContainer: ConstraintLayout = binding.recurringTimeWeekContainer

        override fun onBind(
            triple: Triple<TaskOccurrence, MutableList<Pair<String, Double>>, Double>,
        ) {
            val taskOccurrence = triple.first
            val timeSpent = triple.second
            val context = itemView.context
            // Bars are matched to list positions. Entries past index 6 match no branch and are
            // dropped, and bars beyond the list's size are not touched in this bind. For example,
            // five entries set bars 1 to 5 only.
            for (i in timeSpent.indices) {
                val name = timeSpent[i].first
                val percent = timeSpent[i].second.toFloat()
                when (i) {
                    0 -> setView(context, day1, view1, percentContainer1, name, percent)
                    1 -> setView(context, day2, view2, percentContainer2, name, percent)
                    2 -> setView(context, day3, view3, percentContainer3, name, percent)
                    3 -> setView(context, day4, view4, percentContainer4, name, percent)
                    4 -> setView(context, day5, view5, percentContainer5, name, percent)
                    5 -> setView(context, day6, view6, percentContainer6, name, percent)
                    6 -> setView(context, day7, view7, percentContainer7, name, percent)
                }
            }
            // If the occurrence has no task, binding stops here. The bars are drawn, but the
            // title, footer, target text, duration, backgrounds and click listener are not set in
            // this call.
            val task = taskOccurrence.task ?: return
            // A null task name shows as empty text.
            labelTitle.text = task.name ?: ""
            // setFooter reads the task from the occurrence again; it is known to be non-null at
            // this point.
            setFooter(itemView.context, labelFooter, taskOccurrence)
            val target = triple.third
            // The row's third value is formatted through getTarget.
            labelTarget.text = getTarget(target)
            val timeDuration = getDuration(task)
            recurringTimeItemTimeDuration.text = timeDuration
            // An empty duration string hides the view with GONE, so it takes no space; any other
            // text shows it.
            recurringTimeItemTimeDuration.visibility =
                if (timeDuration != "") View.VISIBLE else View.GONE

            // The two header labels get the square-cornered tinted background and the bar area
            // gets the bottom-rounded one. All three read the flavor and color scheme again on
            // each bind.
            setBackground(context, labelTarget)
            setBackground(context, recurringTimeItemTimeDuration)
            setBackgroundCornerBottom(context, recurringTimeWeekContainer)
            // A new listener is set on each complete bind and captures this row's task, so a tap
            // reports the task bound here.
            itemView.setOnClickListener { targetClickListener.onTargetClick(task) }
        }
    }

    /**
     * Month layout with 31 bars, where text labels exist only for bars 1, 6, 11, 16, 21, 26 and
     * 31.
     */
    inner class LastMonthViewHolder(binding: RecurringTimeLastMonthRvItemBinding) :
        RecurringTimeViewHolder(binding.root) {
        private val day1: TextView = binding.recurringTimeDay1Month
        private val day6: TextView = binding.recurringTimeDay6Month
        private val day11: TextView = binding.recurringTimeDay11Month
        private val day16: TextView = binding.recurringTimeDay16Month
        private val day21: TextView = binding.recurringTimeDay21Month
        private val day26: TextView = binding.recurringTimeDay26Month
        private val day31: TextView = binding.recurringTimeDay31Month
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

        private val percentContainer1: ConstraintLayout = binding.includeView1Month.percentContainer
        private val percentContainer2: ConstraintLayout = binding.includeView2Month.percentContainer
        private val percentContainer3: ConstraintLayout = binding.includeView3Month.percentContainer
        private val percentContainer4: ConstraintLayout = binding.includeView4Month.percentContainer
        private val percentContainer5: ConstraintLayout = binding.includeView5Month.percentContainer
        private val percentContainer6: ConstraintLayout = binding.includeView6Month.percentContainer
        private val percentContainer7: ConstraintLayout = binding.includeView7Month.percentContainer
        private val percentContainer8: ConstraintLayout = binding.includeView8Month.percentContainer
        private val percentContainer9: ConstraintLayout = binding.includeView9Month.percentContainer
        private val percentContainer10: ConstraintLayout = binding.includeView10Month.percentContainer
        private val percentContainer11: ConstraintLayout = binding.includeView11Month.percentContainer
        private val percentContainer12: ConstraintLayout = binding.includeView12Month.percentContainer
        private val percentContainer13: ConstraintLayout = binding.includeView13Month.percentContainer
        private val percentContainer14: ConstraintLayout = binding.includeView14Month.percentContainer
        private val percentContainer15: ConstraintLayout = binding.includeView15Month.percentContainer
        private val percentContainer16: ConstraintLayout = binding.includeView16Month.percentContainer
        private val percentContainer17: ConstraintLayout = binding.includeView17Month.percentContainer
        private val percentContainer18: ConstraintLayout = binding.includeView18Month.percentContainer
        private val percentContainer19: ConstraintLayout = binding.includeView19Month.percentContainer
        private val percentContainer20: ConstraintLayout = binding.includeView20Month.percentContainer
        private val percentContainer21: ConstraintLayout = binding.includeView21Month.percentContainer
        private val percentContainer22: ConstraintLayout = binding.includeView22Month.percentContainer
        private val percentContainer23: ConstraintLayout = binding.includeView23Month.percentContainer
        private val percentContainer24: ConstraintLayout = binding.includeView24Month.percentContainer
        private val percentContainer25: ConstraintLayout = binding.includeView25Month.percentContainer
        private val percentContainer26: ConstraintLayout = binding.includeView26Month.percentContainer
        private val percentContainer27: ConstraintLayout = binding.includeView27Month.percentContainer
        private val percentContainer28: ConstraintLayout = binding.includeView28Month.percentContainer
        private val percentContainer29: ConstraintLayout = binding.includeView29Month.percentContainer
        private val percentContainer30: ConstraintLayout = binding.includeView30Month.percentContainer
        private val percentContainer31: ConstraintLayout = binding.includeView31Month.percentContainer

        private val labelTitle: TextView = binding.includeRecurringTimeTitleMonth.recurringTimeItemTitle
        private val labelFooter: TextView = binding.includeRecurringTimeTitleMonth.recurringTimeItemFooterLabel
        private val labelTarget: TextView = binding.includeRecurringTimeTitleMonth.recurringTimeItemTimeSpent
        private val recurringTimeItemTimeDuration: TextView = binding.includeRecurringTimeTitleMonth.recurringTimeItemTimeDuration

        private val recurringTimeMonthContainer: ConstraintLayout = binding.recurringTimeMonthContainer

        override fun onBind(
            triple: Triple<TaskOccurrence, MutableList<Pair<String, Double>>, Double>,
        ) {
            val taskOccurrence = triple.first
            val timeSpent = triple.second
            val context = itemView.context
            for (i in timeSpent.indices) {
                val name = timeSpent[i].first
                val percent = timeSpent[i].second.toFloat()
                when (i) {
                    // Only indices 0, 5, 10, 15, 20, 25 and 30 carry a label. The others pass null
                    // and an empty name, so setView only sizes and colors their bar. For example,
                    // the pair at index 7 sets bar 8's height and color, and its label text is not
                    // shown.
                    0 -> setView(context, day1, view1, percentContainer1, name, percent)
                    1 -> setView(context, null, view2, percentContainer2, "", percent)
                    2 -> setView(context, null, view3, percentContainer3, "", percent)
                    3 -> setView(context, null, view4, percentContainer4, "", percent)
                    4 -> setView(context, null, view5, percentContainer5, "", percent)
                    5 -> setView(context, day6, view6, percentContainer6, name, percent)
                    6 -> setView(context, null, view7, percentContainer7, "", percent)
                    7 -> setView(context, null, view8, percentContainer8, "", percent)
                    8 -> setView(context, null, view9, percentContainer9, "", percent)
                    9 -> setView(context, null, view10, percentContainer10, "", percent)
                    10 -> setView(context, day11, view11, percentContainer11, name, percent)
                    11 -> setView(context, null, view12, percentContainer12, "", percent)
                    12 -> setView(context, null, view13, percentContainer13, "", percent)
                    13 -> setView(context, null, view14, percentContainer14, "", percent)
                    14 -> setView(context, null, view15, percentContainer15, "", percent)
                    15 -> setView(context, day16, view16, percentContainer16, name, percent)
                    16 -> setView(context, null, view17, percentContainer17, "", percent)
                    17 -> setView(context, null, view18, percentContainer18, "", percent)
                    18 -> setView(context, null, view19, percentContainer19, "", percent)
                    19 -> setView(context, null, view20, percentContainer20, "", percent)
                    20 -> setView(context, day21, view21, percentContainer21, name, percent)
                    21 -> setView(context, null, view22, percentContainer22, "", percent)
                    22 -> setView(context, null, view23, percentContainer23, "", percent)
                    23 -> setView(context, null, view24, percentContainer24, "", percent)
                    24 -> setView(context, null, view25, percentContainer25, "", percent)
                    25 -> setView(context, day26, view26, percentContainer26, name, percent)
                    26 -> setView(context, null, view27, percentContainer27, "", percent)
                    27 -> setView(context, null, view28, percentContainer28, "", percent)
                    28 -> setView(context, null, view29, percentContainer29, "", percent)
                    29 -> setView(context, null, view30, percentContainer30, "", percent)
                    // Index 30 is the last branch, so entries past the 31st are unused, and a
                    // shorter list leaves the trailing bars untouched.
                    30 -> setView(context, day31, view31, percentContainer31, name, percent)
                }
            }
            // Same early stop as in the week holder: a missing task leaves the header, footer,
            // backgrounds and listener unset in this bind.
            val task = taskOccurrence.task ?: return
            labelTitle.text = task.name ?: ""
            setFooter(itemView.context, labelFooter, taskOccurrence)
            val target = triple.third
            labelTarget.text = getTarget(target)
            val timeDuration = getDuration(task)
            recurringTimeItemTimeDuration.text = timeDuration
            recurringTimeItemTimeDuration.visibility =
                if (timeDuration != "") View.VISIBLE else View.GONE

            setBackground(context, labelTarget)
            setBackground(context, recurringTimeItemTimeDuration)
            setBackgroundCornerBottom(context, recurringTimeMonthContainer)
            itemView.setOnClickListener { targetClickListener.onTargetClick(task) }
        }
    }

    /**
     * Year layout with 13 bars, labeled on bars 1, 4, 7, 10 and 13, that is, every third bar
     * starting from the first.
     */
    inner class LastYearViewHolder(binding: RecurringTimeLastYearRvItemBinding) :
        RecurringTimeViewHolder(binding.root) {
        private val month1: TextView = binding.recurringTimeYearMonth1
        private val month4: TextView = binding.recurringTimeYearMonth4
        private val month7: TextView = binding.recurringTimeYearMonth7
        private val month10: TextView = binding.recurringTimeYearMonth10
        private val month13: TextView = binding.recurringTimeYearMonth13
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

        private val percentContainer1: ConstraintLayout = binding.includeView1Year.percentContainer
        private val percentContainer2: ConstraintLayout = binding.includeView2Year.percentContainer
        private val percentContainer3: ConstraintLayout = binding.includeView3Year.percentContainer
        private val percentContainer4: ConstraintLayout = binding.includeView4Year.percentContainer
        private val percentContainer5: ConstraintLayout = binding.includeView5Year.percentContainer
        private val percentContainer6: ConstraintLayout = binding.includeView6Year.percentContainer
        private val percentContainer7: ConstraintLayout = binding.includeView7Year.percentContainer
        private val percentContainer8: ConstraintLayout = binding.includeView8Year.percentContainer
        private val percentContainer9: ConstraintLayout = binding.includeView9Year.percentContainer
        private val percentContainer10: ConstraintLayout = binding.includeView10Year.percentContainer
        private val percentContainer11: ConstraintLayout = binding.includeView11Year.percentContainer
        private val percentContainer12: ConstraintLayout = binding.includeView12Year.percentContainer
        private val percentContainer13: ConstraintLayout = binding.includeView13Year.percentContainer

        private val labelTitle: TextView = binding.includeRecurringTimeTitleYear.recurringTimeItemTitle
        private val labelFooter: TextView = binding.includeRecurringTimeTitleYear.recurringTimeItemFooterLabel
        private val labelTarget: TextView = binding.includeRecurringTimeTitleYear.recurringTimeItemTimeSpent
        private val recurringTimeItemTimeDuration: TextView = binding.includeRecurringTimeTitleYear.recurringTimeItemTimeDuration

        private val recurringTimeYearContainer: ConstraintLayout = binding.recurringTimeYearContainer

        override fun onBind(
            triple: Triple<TaskOccurrence, MutableList<Pair<String, Double>>, Double>,
        ) {
            val taskOccurrence = triple.first
            val timeSpent = triple.second
            val context = itemView.context
            for (i in timeSpent.indices) {
                val name = timeSpent[i].first
                val percent = timeSpent[i].second.toFloat()
                when (i) {
                    // Labels go on indices 0, 3, 6, 9 and 12; the other indices only size and
                    // color their bar. Entries past index 12 match no branch and are ignored.
                    0 -> setView(context, month1, view1, percentContainer1, name, percent)
                    1 -> setView(context, null, view2, percentContainer2, "", percent)
                    2 -> setView(context, null, view3, percentContainer3, "", percent)
                    3 -> setView(context, month4, view4, percentContainer4, name, percent)
                    4 -> setView(context, null, view5, percentContainer5, "", percent)
                    5 -> setView(context, null, view6, percentContainer6, "", percent)
                    6 -> setView(context, month7, view7, percentContainer7, name, percent)
                    7 -> setView(context, null, view8, percentContainer8, "", percent)
                    8 -> setView(context, null, view9, percentContainer9, "", percent)
                    9 -> setView(context, month10, view10, percentContainer10, name, percent)
                    10 -> setView(context, null, view11, percentContainer11, "", percent)
                    11 -> setView(context, null, view12, percentContainer12, "", percent)
                    12 -> setView(context, month13, view13, percentContainer13, name, percent)
                }
            }
            // Same early stop as the other holders when the occurrence has no task.
            val task = taskOccurrence.task ?: return
            labelTitle.text = task.name ?: ""
            setFooter(itemView.context, labelFooter, taskOccurrence)
            val target = triple.third
            labelTarget.text = getTarget(target)
            val timeDuration = getDuration(task)
            recurringTimeItemTimeDuration.text = timeDuration
            recurringTimeItemTimeDuration.visibility =
                if (timeDuration != "") View.VISIBLE else View.GONE

            setBackground(context, labelTarget)
            setBackground(context, recurringTimeItemTimeDuration)
            setBackgroundCornerBottom(context, recurringTimeYearContainer)
            itemView.setOnClickListener { targetClickListener.onTargetClick(task) }
        }
    }

    /**
     * Builds the footer from two parts: an icon at the start of the label and the task's
     * repetition text styled by completion. If the occurrence has no task, the footer is left
     * unchanged.
     */
    private fun setFooter(
        context: Context,
        labelFooter: TextView,
        taskOccurrence: TaskOccurrence
    ) {
        val task = taskOccurrence.task ?: return
        // Highest and High priority use the same icons for every activity type. Only other
        // priorities depend on the type: Habit gets the one-time gray icon, and any other type
        // gets the recurring gray one. For example, a Habit with High priority shows ic_high,
        // while a non-habit with any other priority shows ic_recurring_gray.
        val drawable = when (task.activityType) {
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
        }
        // The zeros mean no drawable in the top, end and bottom positions. Intrinsic bounds size
        // the icon from the drawable itself.
        labelFooter.setCompoundDrawablesWithIntrinsicBounds(drawable, 0, 0, 0)
        // The text is styled by three chained setTextAppearance calls, each applied to the
        // previous result. The first sets a color chosen by isCompleted, the second a semi-bold
        // font with digit = true, and the third a regular font with digit = false.
        labelFooter.text = (if (taskOccurrence.isCompleted) task.repetitionText2.setTextAppearance(
            integer = ContextCompat.getColor(context, R.color.bali_hai)
        )
        else task.repetitionText2.setTextAppearance(
            integer = ContextCompat.getColor(context, R.color.rv_item_date_text_color)
        ))
            .setTextAppearance(
                typeface = ResourcesCompat.getFont(context, R.font.sf_pro_text_semi_bold),
                digit = true
            )
            .setTextAppearance(
                typeface = ResourcesCompat.getFont(context, R.font.sf_pro_text_regular),
                digit = false
            )
    }

    private fun getTarget(maxValue: Double): String {
        // Formats the row's third value with the shared short time-log formatter.
        return getTimeSpentTimeLogShort(maxValue)
    }

    /**
     * Picks the square-cornered background by exact match on the flavor string. Any value other
     * than the two named flavors gets the _pw drawable.
     */
    private fun setBackground(context: Context, view: View) {
        view.background = ContextCompat.getDrawable(
            context,
            when (ApplicationUtil.flavor) {
                "SuccessWizard" -> R.drawable.today_item_normal_priority_background_no_radius_sw
                "GoalsWizard" -> R.drawable.today_item_normal_priority_background_no_radius_gw
                else -> R.drawable.today_item_normal_priority_background_no_radius_pw
            }
        )
        // SRC_IN keeps the drawable's shape and alpha but replaces its colors with the scheme's
        // card color. This lets one drawable per flavor serve every color scheme.
        view.background.setColorFilter(
            ContextCompat.getColor(
                context,
                ApplicationUtil.color.cardDetailsColor()
            ), PorterDuff.Mode.SRC_IN
        )
    }

    /**
     * Uses the same flavor choice and tint as setBackground, but with drawables rounded on the
     * bottom corners, applied to the row's bar-area container.
     */
    private fun setBackgroundCornerBottom(context: Context, view: View) {
        view.background = ContextCompat.getDrawable(
            context,
            when (ApplicationUtil.flavor) {
                "SuccessWizard" -> R.drawable.today_item_normal_priority_background_corners_bottom_sw
                "GoalsWizard" -> R.drawable.today_item_normal_priority_background_corners_bottom_gw
                else -> R.drawable.today_item_normal_priority_background_corners_bottom_pw
            }
        )
        // The bottom-rounded drawable gets the same SRC_IN card-color tint, so the bar area
        // matches the header labels under every color scheme.
        view.background.setColorFilter(
            ContextCompat.getColor(
                context,
                ApplicationUtil.color.cardDetailsColor()
            ), PorterDuff.Mode.SRC_IN
        )
    }
}
