/*
 * Shows a flat list of goals in a RecyclerView and tracks one selected row by objectId. Rows whose
 * goal has parentObjectId 0 use the goal layout and all others the milestone layout, and both
 * holder kinds fill the same title view through LinkedViewHolder.bind. setDataSet and
 * setSelectedId replace their state and redraw every row. A tap toggles the selection inside the
 * adapter and reports the new id, or 0 when cleared, to the listener given to setOnClickListener.
 */
package com.dorsafen.goalswizard.ui.main.goals.linkedgoal

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.wizard.database.models.Goal

class LinkedGoalAdapter: RecyclerView.Adapter<LinkedGoalAdapter.LinkedViewHolder>() {
    private var dataSet: List<Goal>? = null
    private val viewTypeGoal = 0
    private val viewTypeMilestone = 1
    /**
     * Holds the objectId of the highlighted row, where 0 means no row is selected.
     */
    private var selectedId: Long = 0
    private var onClickListener: ((Long) -> Unit)? = null

    fun setDataSet(dataSet: List<Goal>) {
        this.dataSet = dataSet
        notifyDataSetChanged()
    }

    fun setSelectedId(selectedId: Long) {
        this.selectedId = selectedId
        notifyDataSetChanged()
    }

    fun setOnClickListener(listener: (Long) -> Unit) {
        this.onClickListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LinkedViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        if (viewType == viewTypeGoal) {
            return GoalViewHolder(inflater.inflate(R.layout.list_item_linked_goal, parent, false))
        }
        return MilestoneViewHolder(inflater.inflate(R.layout.list_item_linked_goal_milestone, parent, false))
    }

    override fun getItemCount(): Int {
        return dataSet?.size ?: 0
    }

    override fun getItemViewType(position: Int): Int {
        // Rows whose parentObjectId is 0 use the goal layout and all others use the milestone
        // layout. A missing row falls back to 0, the goal type.
        dataSet?.getOrNull(position)?.apply {
            return if (parentObjectId == 0L) viewTypeGoal
            else viewTypeMilestone
        }
        return 0
    }

    /**
     * Gives the goal's objectId as the row id, so stable ids follow goals rather than positions,
     * and gives 0 for a position outside the list.
     */
    override fun getItemId(position: Int): Long {
        return dataSet?.getOrNull(position)?.objectId ?: 0
    }

    override fun onBindViewHolder(holder: LinkedViewHolder, position: Int) {
        val goal = dataSet?.getOrNull(position) ?: return
        holder.bind(goal)

        // Marks the row as selected only when its goal's objectId equals selectedId.
        holder.itemView.isSelected = goal.objectId == selectedId
        // Tapping a different row selects it, and tapping the selected row clears the selection.
        // With selectedId 5, tapping goal 5 reports 0 and tapping goal 7 reports 7. Other rows
        // keep their drawn state until a later setSelectedId or setDataSet call redraws them.
        holder.itemView.setOnClickListener {
            if (selectedId != goal.objectId) {
                selectedId = goal.objectId
            } else {
                selectedId = 0
            }
            onClickListener?.invoke(selectedId)
        }
    }

    abstract class LinkedViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        abstract fun bind(goal: Goal)
    }

    class GoalViewHolder(itemView: View) : LinkedViewHolder(itemView) {
        private val tvName = itemView.findViewById<TextView>(R.id.tv_title)

        override fun bind(goal: Goal) {
            tvName.text = goal.name
        }
    }

    class MilestoneViewHolder(itemView: View) : LinkedViewHolder(itemView) {
        private val tvName = itemView.findViewById<TextView>(R.id.tv_title)

        override fun bind(goal: Goal) {
            tvName.text = goal.name
        }
    }
}
