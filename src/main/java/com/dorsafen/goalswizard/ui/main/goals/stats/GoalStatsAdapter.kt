package com.dorsafen.goalswizard.ui.main.goals.stats

import android.app.Activity
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.ListItemGoalStatsBinding
import com.dorsafen.goalswizard.datamodels.GoalStatsAdapterModel
import com.dorsafen.goalswizard.ui.createLineChart
import com.dorsafen.goalswizard.ui.createTabChildLayout
import com.dorsafen.goalswizard.wizard.database.models.Goal
import com.dorsafen.goalswizard.wizard.noDecimal

/**
 * One card per goal on the statistics screen: its name, progress, and the chart of the selected
 * period (a line for cumulative goals, bars otherwise) over the period's labels. A goal with no
 * results yet shows a button to start tracking instead.
 */
class GoalStatsAdapter : RecyclerView.Adapter<GoalStatsAdapter.ViewHolder>() {

    private var activity: Activity? = null
    private var dataSet: List<GoalStatsAdapterModel> = emptyList()
    private var forYear = false
    private var startTrackingClickListener: ((Goal) -> Unit)? = null

    fun setActivity(activity: Activity) {
        this.activity = activity
    }

    /** The cards to show; [forYear] tells that the stats are months rather than days. The caller redraws. */
    fun setDataSet(dataSet: List<GoalStatsAdapterModel>, forYear: Boolean) {
        this.dataSet = dataSet
        this.forYear = forYear
    }

    fun setOnStartTrackingClickListener(listener: (Goal) -> Unit) {
        startTrackingClickListener = listener
    }

    class ViewHolder(val binding: ListItemGoalStatsBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ListItemGoalStatsBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount() = dataSet.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val model = dataSet[position]
        val goal = model.goal
        val context = activity ?: holder.itemView.context
        with(holder.binding) {
            goalNameTv.text = goal.name
            goalProgressTv.text = context.getString(R.string.goal_stats_progress, noDecimal(goal.progress))

            // Cards are recycled: the charts and labels of the previous goal go first.
            progressContainer.removeAllViews()
            lineChart.lineProgressContainer.removeAllViews()
            lineChart.lineViewContainer.removeAllViews()
            labelsContainer.removeAllViews()

            if (model.stats.isEmpty()) {
                startTrackingBtn.visibility = View.VISIBLE
                progressContainer.visibility = View.GONE
                lineChart.lineProgressRootContainer.visibility = View.GONE
                labelsContainer.visibility = View.GONE
                startTrackingBtn.setOnClickListener { startTrackingClickListener?.invoke(goal) }
                return
            }
            startTrackingBtn.visibility = View.GONE
            labelsContainer.visibility = View.VISIBLE

            // Goal.progress is a percent; the line's colour takes a fraction.
            if (goal.targetType == "cumulative") {
                progressContainer.visibility = View.GONE
                lineChart.lineProgressRootContainer.visibility = View.VISIBLE
                lineChart.lineProgressContainer.addView(
                    createLineChart(context, goal.progress / 100, model.stats, model.minValue, lineChart.lineViewContainer, model.statsType)
                )
            } else {
                lineChart.lineProgressRootContainer.visibility = View.GONE
                progressContainer.visibility = View.VISIBLE
                for ((i, stat) in model.stats.withIndex()) {
                    // Bars start from the smallest positive value, as on the goals list.
                    val value = if (stat > 0) stat - model.minValue else stat
                    createTabChildLayout(progressContainer, value, model, context, i, model.statsType)
                }
            }

            // The yearly labels are quarters over the months' bars; the others name days.
            for (label in model.labels) {
                labelsContainer.addView(TextView(context).apply {
                    text = label
                    gravity = if (forYear) Gravity.START else Gravity.CENTER
                    layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                })
            }
        }
    }
}
