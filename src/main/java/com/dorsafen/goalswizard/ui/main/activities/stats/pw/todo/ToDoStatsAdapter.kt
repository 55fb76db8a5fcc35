/*
 * Shows a list of ActivityViewStateModel rows, each with a title, a label, a progress bar and a
 * percent text, and hides the divider under the last row. Tapping a row sends that row's date to
 * an optional click listener. The list is replaced only through setDataSet, which redraws every
 * row. Item count and binding both read the same nullable list, so nothing appears until the first
 * call.
 */
package com.dorsafen.goalswizard.ui.main.activities.stats.pw.todo

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dorsafen.goalswizard.databinding.ListItemTodoStatsBinding
import com.dorsafen.goalswizard.ui.invalidateDrawable
import com.dorsafen.goalswizard.ui.main.activities.stats.pw.ActivityViewStateModel
import com.dorsafen.goalswizard.ui.main.activities.stats.swgw.todo.ToDoStateItemClickListener

class ToDoStatsAdapter(
    private val itemCliToDoStateItemClickListener: ToDoStateItemClickListener?
) : RecyclerView.Adapter<ToDoStatsAdapter.ItemViewHolder>() {

    /**
     * Null until setDataSet is first called, so getItemCount reports 0 until then.
     */
    private var dataSet: List<ActivityViewStateModel>? = null

    fun setDataSet(dataSet: List<ActivityViewStateModel>) {
        this.dataSet = dataSet
        // Refreshes every row with no diffing, so each divider's visibility is recomputed against
        // the new list size.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val binding = ListItemTodoStatsBinding.inflate(
            LayoutInflater.from(parent.context),
            parent, false)
        return ItemViewHolder(binding)
    }

    override fun getItemCount(): Int {
        return dataSet?.size ?: 0
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        // getOrNull skips binding when the position is past the end of the list instead of
        // throwing.
        dataSet?.getOrNull(position)?.let {
            holder.bind(position, it)
        }
    }

    inner class ItemViewHolder(binding: ListItemTodoStatsBinding) : RecyclerView.ViewHolder(binding.root) {

        private val tvTitle: TextView = binding.tvTitle
        private val tvLabel: TextView = binding.tvLabel
        private val progress: ProgressBar = binding.progress
        private val tvProgressPercent: TextView = binding.tvProgressPercent
        private val itemTodoStateDivider: View = binding.itemTodoStateDivider

        fun bind(position: Int, viewModel: ActivityViewStateModel) {
            tvTitle.text = viewModel.title
            tvLabel.text = viewModel.labelText

            progress.invalidateDrawable(viewModel.percent)
            progress.progress = viewModel.percent
            tvProgressPercent.text = "${viewModel.percent}%"
            // The divider is hidden only on the final position: with 3 items, position 2 gets GONE
            // and positions 0 and 1 get VISIBLE.
            itemTodoStateDivider.visibility = if (position == (dataSet?.size ?: 0) - 1)
                View.GONE
            else
                View.VISIBLE

            // The listener is set again on each bind, so a recycled view reports the date of its
            // current item; with a null listener, taps do nothing.
            itemView.setOnClickListener {
                itemCliToDoStateItemClickListener?.onClick(viewModel.date)
            }
        }

    }
}
