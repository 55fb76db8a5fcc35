/*
 * Lists example daily rituals in a RecyclerView. Each row shows a task's name, with its
 * subroutines as a numbered list below it. Row taps are reported by position to an optional
 * listener.
 */
package com.dorsafen.goalswizard.ui.main.habits

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorsafen.goalswizard.databinding.ListItemTaskRitualExampleBinding
import com.dorsafen.goalswizard.wizard.database.models.Task

class DailyRitualExampleAdapter(private val values: List<Task>) :
    RecyclerView.Adapter<DailyRitualExampleAdapter.ViewHolder>() {

    /**
     * Stays null until setOnItemClickListener is called, so rows bound before then ignore taps.
     */
    private var onItemClickListener: OnItemClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        return ViewHolder(
            ListItemTaskRitualExampleBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.title.text = values[position].name
        // Numbers subroutines from 1 and puts each on its own line, so two subroutines named
        // Stretch and Read give "1. Stretch" and "2. Read". A null name leaves only the number.
        holder.subTitle.text = values[position].subRoutines.mapIndexed { index, task ->
            "${index + 1}. ${task.name ?: ""}"
        }.joinToString(
            separator = "\n",
        )
        // Reports the position captured at bind time; with no listener set, the tap is ignored.
        holder.itemView.setOnClickListener {
            onItemClickListener?.onClick(position)
        }
    }

    override fun getItemCount() = values.size

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {
        this.onItemClickListener = onItemClickListener
    }

    interface OnItemClickListener {
        fun onClick(position: Int)
    }

    class ViewHolder(binding: ListItemTaskRitualExampleBinding) :
        RecyclerView.ViewHolder(binding.root) {
        val title: TextView = binding.tvTitle
        val subTitle: TextView = binding.tvSubtitle
    }
}
