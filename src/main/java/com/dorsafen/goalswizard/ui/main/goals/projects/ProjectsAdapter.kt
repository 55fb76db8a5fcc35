/*
 * Shows a mixed list of projects, goals and add-goal rows, choosing each row's layout from the
 * runtime class of its element in dataSet. The view type, view holder and bind branch for a
 * position all follow from that same element, so the cast in onBindViewHolder holds as long as
 * dataSet does not change between the two calls. Every click, and the swipe menu through
 * getMenuForPosition, goes to the Callback given to setCallback.
 */
package com.dorsafen.goalswizard.ui.main.goals.projects

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.ListItemProjectAddGoalBinding
import com.dorsafen.goalswizard.databinding.ListItemProjectBinding
import com.dorsafen.goalswizard.databinding.ListItemProjectGoalBinding
import com.dorsafen.goalswizard.ui.main.controls.RecyclerViewSwipeMenu
import com.dorsafen.goalswizard.wizard.database.models.Goal
import com.dorsafen.goalswizard.wizard.database.models.GoalType
import com.dorsafen.goalswizard.wizard.noDecimal
import com.dorsafen.goalswizard.wizard.toStringFormat

/**
 * The projects list as ProjectsViewModel builds it: each project (GoalType), its goals, then the
 * project's objectId (Long), which shows as the row to add a goal to that project.
 */
class ProjectsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>(), RecyclerViewSwipeMenu.Callback {

    /**
     * The ordinals serve as the integer view types. getItemViewType and onCreateViewHolder both
     * use them, so the two stay consistent.
     */
    enum class ViewType { GoalCategory, Goal, AddGoal }

    /**
     * Each call carries the row's ViewType and its element. For AddGoal that element is whatever
     * dataSet holds at that position.
     */
    interface Callback {
        fun onClick(viewType: ViewType, any: Any)
        fun onDeleteClick(viewType: ViewType, any: Any)
        fun onCompleteClick(viewType: ViewType, any: Any)
        fun onContextMenuClickListener(goal: Goal)
        fun iconClickListener(goal: Goal)
    }

    /**
     * The caller fills this list and must call the notify methods itself, because the adapter
     * never does. Any element that is neither a GoalType nor a Goal becomes an add row.
     */
    val dataSet = mutableListOf<Any>()
    /**
     * Until setCallback is called, every click listener does nothing, because each one uses a safe
     * call.
     */
    private var callback: Callback? = null

    fun setCallback(callback: Callback) {
        this.callback = callback
    }

    /**
     * Returns null when the position is out of range, where dataSet[position] would throw.
     */
    fun getObject(position: Int): Any? = dataSet.getOrNull(position)

    class ProjectViewHolder(val binding: ListItemProjectBinding) : RecyclerView.ViewHolder(binding.root)
    class GoalViewHolder(val binding: ListItemProjectGoalBinding) : RecyclerView.ViewHolder(binding.root)
    class AddGoalViewHolder(val binding: ListItemProjectAddGoalBinding) : RecyclerView.ViewHolder(binding.root)

    /**
     * For example, [GoalType, Goal, Goal, 42L] gives the view types 0, 1, 1, 2.
     */
    override fun getItemViewType(position: Int) = when (dataSet[position]) {
        is GoalType -> ViewType.GoalCategory.ordinal
        is Goal -> ViewType.Goal.ordinal
        else -> ViewType.AddGoal.ordinal
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Unknown integers fall to the add-goal layout, matching the else branch of
        // getItemViewType.
        return when (viewType) {
            ViewType.GoalCategory.ordinal -> ProjectViewHolder(ListItemProjectBinding.inflate(inflater, parent, false))
            ViewType.Goal.ordinal -> GoalViewHolder(ListItemProjectGoalBinding.inflate(inflater, parent, false))
            else -> AddGoalViewHolder(ListItemProjectAddGoalBinding.inflate(inflater, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = dataSet[position]
        when (holder) {
            is ProjectViewHolder -> with(holder.binding) {
                val goalType = item as GoalType
                projectNameTv.text = goalType.name
                projectProgressTv.text = root.context.getString(R.string.project_progress, noDecimal(goalType.progress))
                // The text is cleared when there is no due date, so a recycled row does not keep
                // the previous project's date.
                projectDueDateTv.text = goalType.dueDate?.toStringFormat("MMM dd, yyyy") ?: ""
                projectDueDateTv.visibility = if (goalType.dueDate != null) View.VISIBLE else View.GONE
                projectCompleteIv.setImageResource(
                    if (goalType.isCompleted) R.drawable.ic_checkbox_completed else R.drawable.ic_checkbox_empty
                )
                // The listeners are set on every bind and capture the item being bound. A recycled
                // row therefore never reports the element it showed before.
                projectCompleteIv.setOnClickListener { callback?.onCompleteClick(ViewType.GoalCategory, goalType) }
                projectDeleteIv.setOnClickListener { callback?.onDeleteClick(ViewType.GoalCategory, goalType) }
                root.setOnClickListener { callback?.onClick(ViewType.GoalCategory, goalType) }
            }
            is GoalViewHolder -> with(holder.binding) {
                val goal = item as Goal
                goalNameTv.text = goal.name
                goalProgressTv.text = root.context.getString(R.string.project_progress, noDecimal(goal.progress))
                // Only goal rows have the icon and context-menu buttons, and each goes to its own
                // callback method.
                goalIconIv.setOnClickListener { callback?.iconClickListener(goal) }
                goalContextMenuIv.setOnClickListener { callback?.onContextMenuClickListener(goal) }
                root.setOnClickListener { callback?.onClick(ViewType.Goal, goal) }
            }
            is AddGoalViewHolder -> holder.binding.root.setOnClickListener {
                // The element itself is passed on, so the receiver learns which project to add the
                // goal to.
                callback?.onClick(ViewType.AddGoal, item)
            }
        }
    }

    override fun getItemCount() = dataSet.size

    /** Projects and goals swipe to complete (or uncomplete) and delete; the add row has no menu. */
    override fun getMenuForPosition(position: Int): Int = when (val item = dataSet.getOrNull(position)) {
        is GoalType -> if (item.isCompleted) R.menu.swipe_menu_goal_uncomplete_delete else R.menu.swipe_menu_goal_complete_delete
        is Goal -> if (item.status == "Completed") R.menu.swipe_menu_goal_uncomplete_delete else R.menu.swipe_menu_goal_complete_delete
        else -> 0
    }
}
