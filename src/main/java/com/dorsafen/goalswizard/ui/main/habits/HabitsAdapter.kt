/*
 * Binds each task from a list shared with the habits screen. Dragging edits that shared list in
 * place through onRowMoved, one step at a time. When the row is released, onRowClear hands
 * dataPosChangedListener a snapshot of the new order. The swipe menu for a row depends on the
 * task's priority.
 */
package com.dorsafen.goalswizard.ui.main.habits

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.ListItemHabitBinding
import com.dorsafen.goalswizard.services.OnItemClickListener
import com.dorsafen.goalswizard.ui.main.TargetClickListener
import com.dorsafen.goalswizard.ui.main.controls.ItemMoveCallback
import com.dorsafen.goalswizard.ui.main.controls.RecyclerViewSwipeMenu
import com.dorsafen.goalswizard.ui.main.shareobject.sharedialogs.ShareItemDialog
import com.dorsafen.goalswizard.ui.showTarget
import com.dorsafen.goalswizard.wizard.database.models.PriorityType
import com.dorsafen.goalswizard.wizard.database.models.Task

/**
 * The habits list: a row per habit (name, repetition, numerical target), the row's menu button
 * opens its context menu and the target opens its tracking history. [dataSet] is the screen's own
 * list, refilled in place. Rows are reordered by dragging; the new order goes to
 * dataPosChangedListener when the drag ends.
 */
class HabitsAdapter(
    private val dataSet: MutableList<Task>,
    private val shareItemClickListener: ShareItemDialog.ShareItemClickListener,
    private val targetClickListener: TargetClickListener
) : RecyclerView.Adapter<HabitsAdapter.HabitViewHolder>(),
    ItemMoveCallback.ItemTouchHelperContract, RecyclerViewSwipeMenu.Callback {

    /**
     * Receives a click on the whole row. It is a public var, so the screen can assign it directly.
     */
    var subTaskListener: OnItemClickListener? = null
    /**
     * Receives a copy of the order, so later moves do not change a list already handed out.
     */
    private var dataPosChanged: ((List<Task>) -> Unit)? = null
    private var contextMenuClickListener: ((Task) -> Unit)? = null

    fun dataPosChangedListener(listener: (List<Task>) -> Unit) {
        dataPosChanged = listener
    }

    fun setOnContextMenuClickListener(listener: (Task) -> Unit) {
        contextMenuClickListener = listener
    }

    class HabitViewHolder(val binding: ListItemHabitBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HabitViewHolder =
        HabitViewHolder(ListItemHabitBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount(): Int = dataSet.size

    override fun onBindViewHolder(holder: HabitViewHolder, position: Int) {
        val task = dataSet[position]
        holder.binding.apply {
            tvTitle.text = task.name
            tvSubtitle.text = task.repetitionText2
            // For example, a target of 5.0 in km shows "5.0 km", and a null target shows 0.0. trim
            // drops the trailing space when the unit is blank.
            tvTarget.visibility = if (showTarget(task)) View.VISIBLE else View.GONE
            tvTarget.text = "${task.numericalTarget ?: 0.0} ${task.unitName}".trim()
            tvTarget.setOnClickListener { targetClickListener.onTargetClick(task) }
            ivMore.setOnClickListener { contextMenuClickListener?.invoke(task) }
            root.setOnClickListener { subTaskListener?.setOnSubTaskItemClickListener(task) }
        }
    }

    /**
     * Normal priority gets the normal menu. Any other priority, and a position outside the list,
     * gets the high menu.
     */
    override fun getMenuForPosition(position: Int): Int =
        if (dataSet.getOrNull(position)?.priorityLevel == PriorityType.Normal) R.menu.swipe_menu_task_priority_normal
        else R.menu.swipe_menu_task_priority_high

    /**
     * Removing the task first shifts the later indexes. For example, moving from 0 to 2 in [A, B,
     * C] gives [B, C] and then [B, C, A].
     */
    override fun onRowMoved(fromPosition: Int, toPosition: Int) {
        val task = dataSet.removeAt(fromPosition)
        dataSet.add(toPosition, task)
        notifyItemMoved(fromPosition, toPosition)
    }

    /**
     * Sends the order as it stands after all the moves, even when the row ended where it started.
     */
    override fun onRowClear(myViewHolder: RecyclerView.ViewHolder) {
        dataPosChanged?.invoke(dataSet.toList())
    }
}
