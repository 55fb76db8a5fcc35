/*
 * Shows the time log legend in a RecyclerView. setData replaces the rows and rebinds all of them,
 * and each bound row paints its swatch from the item's colour resource and labels it with the name
 * and share.
 */
package com.dorsafen.goalswizard.ui.main.today.timelog

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.dorsafen.goalswizard.databinding.TimeLogColorItemBinding

/** The legend of the time log circle: each item's colour, name and share. */
class TimeLogColorAdapter : RecyclerView.Adapter<TimeLogColorAdapter.ViewHolder>() {
    private var data: List<TimeLogColor> = emptyList()

    class ViewHolder(val binding: TimeLogColorItemBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(TimeLogColorItemBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = data[position]
        holder.binding.timeLogColor.setBackgroundColor(ContextCompat.getColor(holder.itemView.context, item.colorId))
        // The 0..1 share is shown as a rounded percent: 0.333 gives 33%, and 0.125 gives 13%
        // because Math.round rounds half up.
        holder.binding.timeLogColorName.text = "${item.name} ${Math.round(item.percent * 100)}%"
    }

    override fun getItemCount(): Int = data.size

    fun setData(newData: List<TimeLogColor>) {
        data = newData
        // The whole list is replaced, so every row is rebound at once, without per-item change
        // animations.
        notifyDataSetChanged()
    }
}
