/*
 * Shows a horizontal strip of day cells, each bound from one timestamp in data as a short month
 * name over the day of the month. The optional itemWidth fixes each cell's width, and a tap on a
 * cell reports that cell's position to the ChangeWeekListener through onDayPosition.
 */
package com.dorsafen.goalswizard.ui.calendar.weekmonth.week

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dorsafen.goalswizard.databinding.WeekHeaderItemBinding

import java.text.SimpleDateFormat
import java.util.Locale

class WeekHeaderAdapter(
    private  var data: List<Long>,
    private var itemWidth: Int,
    private var dayChangeListener: ChangeWeekListener
) : RecyclerView.Adapter<WeekHeaderAdapter.WeekHeaderViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WeekHeaderViewHolder {
        val binding = WeekHeaderItemBinding.inflate(
            LayoutInflater.from(parent.context), parent, false
        )
        return WeekHeaderViewHolder(binding)
    }

    override fun onBindViewHolder(holder: WeekHeaderViewHolder, position: Int) {
        // Each entry is read as epoch milliseconds, which is how SimpleDateFormat formats a Long.
        val timeCurrent = data[position]
         // Zero or a negative width leaves the width from the inflated layout untouched.
         if (itemWidth > 0){
             holder.itemView.layoutParams.width = itemWidth
         }
         // MMM gives the short month name in the device locale (for example Mar in English), and d
         // gives the day without padding (5, not 05).
         val formatMonthName = SimpleDateFormat("MMM", Locale.getDefault())
         holder.labelMonthName.text = formatMonthName.format(timeCurrent)

         val formatDayName = SimpleDateFormat("d", Locale.getDefault())
         holder.labelDayNumber.text = formatDayName.format(timeCurrent)

        holder.itemView.setOnClickListener {
            // The listener receives the position this cell was bound at.
            dayChangeListener.onDayPosition(position)
        }
    }

    override fun getItemCount() = data.size

    class WeekHeaderViewHolder(val binding: WeekHeaderItemBinding) :
        RecyclerView.ViewHolder(binding.root) {
            val labelDayNumber: TextView = binding.dayNumber
            val labelMonthName: TextView = binding.monthName
        }
}
