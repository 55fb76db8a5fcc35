/*
 * Shows activity progress rows in a RecyclerView, each with a title, label, progress bar, percent
 * text and a divider that is hidden on the last row. The whole list is swapped through setDataSet,
 * which forces every visible row to rebind. Each holder reads the adapter's current list size to
 * place the divider, and a row tap passes that item's date to the optional listener.
 */
package com.dorsafen.goalswizard.ui.main.activities.stats.swgw.todo

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorsafen.goalswizard.databinding.ListItemTodoStatsBinding
import com.dorsafen.goalswizard.ui.invalidateDrawable
import com.dorsafen.goalswizard.ui.main.activities.stats.pw.ActivityViewStateModel

class ToDoStatsAdapterSWGW(
    private var dataSet: List<ActivityViewStateModel>,
    private val itemCliToDoStateItemClickListener: ToDoStateItemClickListener?,
) : RecyclerView.Adapter<ToDoStatsAdapterSWGW.ItemViewHolder>() {

    /**
     * Replaces the list and redraws all rows, because notifyDataSetChanged reports no per-item
     * changes.
     */
    fun setDataSet(dataSet: List<ActivityViewStateModel>) {
        this.dataSet = dataSet
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val itemTodoStatsBinding = ListItemTodoStatsBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        return ItemViewHolder(itemTodoStatsBinding)
    }

    override fun getItemCount(): Int = dataSet.size

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        // A position outside the list is skipped rather than throwing, so that holder keeps
        // whatever it showed before.
        val activityState = dataSet.getOrNull(position) ?: return
        holder.bind(position, activityState)
    }

    /**
     * Declared inner so bind can read the adapter's dataSet and listener.
     */
    inner class ItemViewHolder(
        binding: ListItemTodoStatsBinding
    ) : RecyclerView.ViewHolder(binding.root) {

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

            // Example: with 5 items, only position 4 hides its divider.
            val hideDivider = position == dataSet.size - 1

            itemTodoStateDivider.visibility = if (hideDivider) View.GONE else View.VISIBLE

            // The click listener is set again on every bind, so a recycled view reports its
            // current item's date. With a null listener, a tap does nothing.
            itemView.setOnClickListener {
                itemCliToDoStateItemClickListener?.onClick(viewModel.date)
            }
        }
    }
}
