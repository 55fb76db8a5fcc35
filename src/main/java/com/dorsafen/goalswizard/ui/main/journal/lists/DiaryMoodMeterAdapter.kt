/*
 * Shows each (name, value) pair as a row with the name, a progress bar set to the value, and the
 * value as text. The same listener is set on every row, so it learns which row was tapped only
 * from the view it receives. DiaryLifeChartAdapter reuses it unchanged.
 */
package com.dorsafen.goalswizard.ui.main.journal.lists

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorsafen.goalswizard.databinding.DiaryMeterItemBinding

/** The scales of a "My Mood" diary entry (name, value 0-10); a tap on a row calls clickListener. */
open class DiaryMoodMeterAdapter(
    private val list: List<Pair<String, Int>>,
    private val clickListener: View.OnClickListener
) : RecyclerView.Adapter<DiaryMoodMeterAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(DiaryMeterItemBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // All three views are set on every bind, because rows are recycled and a reused row would
        // otherwise keep the previous pair's values.
        val (name, value) = list[position]
        holder.binding.diaryMeterNameTv.text = name
        holder.binding.diaryMeterValuePb.progress = value
        holder.binding.diaryMeterValueTv.text = value.toString()
        holder.itemView.setOnClickListener(clickListener)
    }

    override fun getItemCount(): Int = list.size

    class ViewHolder(val binding: DiaryMeterItemBinding) : RecyclerView.ViewHolder(binding.root)
}
