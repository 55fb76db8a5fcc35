/*
 * Shows a horizontal row of day cells from a list of timestamps, each cell displaying the day of
 * the month and the short weekday name in the default locale. Tapping a cell passes its index and
 * timestamp to the ChangeDayListener.
 */
package com.dorsafen.goalswizard.ui.calendar.day

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorsafen.goalswizard.databinding.DayHeaderItemBinding
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Each entry in data is passed straight to SimpleDateFormat.format, which reads a Long as epoch
 * milliseconds.
 */
class DayHeaderAdapter constructor(private var data: List<Long>, private var itemWidth: Int, private var dayChangeListener: ChangeDayListener) :
    RecyclerView.Adapter<DayHeaderAdapter.DayHeaderViewHolder>() {

    class DayHeaderViewHolder(val binding: DayHeaderItemBinding) : RecyclerView.ViewHolder(binding.root) {
        val labelDayNumber: TextView = binding.dayNumber
        val labelDayName: TextView = binding.dayName
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DayHeaderViewHolder {
        val binding = DayHeaderItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return DayHeaderViewHolder(binding)
    }

    override fun onBindViewHolder(holder: DayHeaderViewHolder, position: Int) {
        val date = data[position]
        // A width of zero or less leaves the width set by the inflated layout.
        if (itemWidth > 0) {
            holder.itemView.layoutParams.width = itemWidth
        }
        // With pattern "d" the fifth of a month shows as "5", not "05".
        val onlyDate = SimpleDateFormat("d", Locale.getDefault())
        holder.labelDayNumber.text = onlyDate.format(date)
        val onlyDay = SimpleDateFormat("EEE", Locale.getDefault())
        holder.labelDayName.text = onlyDay.format(date)
        // The click hands back the position and timestamp captured at bind time.
        holder.itemView.setOnClickListener {
            dayChangeListener.onDayPosition(position, date)
        }
    }

    override fun getItemCount(): Int {
        return data.size
    }

}
