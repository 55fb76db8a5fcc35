/*
 * Shows calendars in a RecyclerView, each row with a name tinted by its stored colour and an
 * on/off switch. Rows come from setData, while switch states come separately from setCheckedData
 * and are matched to rows by calendar id at bind time; a calendar with no matching entry shows
 * off. Switch taps go to the listener set by setOnCheckedChangeListener, which must be set before
 * any tap, and clearData empties both lists.
 */
package com.dorsafen.goalswizard.ui.main.more.googlecalendar

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.wizard.database.models.CalendarsInfo
import com.dorsafen.goalswizard.wizard.database.models.CalendarsInstance

class CalendarsAdapter : RecyclerView.Adapter<CalendarsAdapter.CalendarViewHolder>() {

    /**
     * lateinit, so a tap before setOnCheckedChangeListener throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var switchListener: (Boolean, CalendarsInstance) -> Unit
    private val calendarList = mutableListOf<CalendarsInstance>()
    private val calendarCheckedList: MutableList<CalendarsInfo> = mutableListOf()


    fun setOnCheckedChangeListener(listener: (Boolean, CalendarsInstance) -> Unit) {
        switchListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CalendarViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_calendars, parent, false)
        return CalendarViewHolder(view)
    }

    override fun getItemCount(): Int {
        return calendarList.size
    }

    override fun onBindViewHolder(holder: CalendarViewHolder, position: Int) {
        val calendar = calendarList[position]
        holder.name.text = calendar.name
        // color is parsed as a decimal int, e.g. "-65536" gives -65536; an empty string gives 0,
        // which Android draws as fully transparent text.
        val color = if (calendar.color != "") calendar.color.toInt() else 0
        holder.name.setTextColor(color)

        getData(holder, calendar)

        // Hides the bottom border on the last row only.
        holder.dividerBottom.visibility =
            if (position == itemCount - 1) View.GONE else View.VISIBLE
        // A click listener rather than a checked-change listener, so setting isChecked in getData
        // while binding never fires the callback; isChecked is read after the tap has already
        // toggled it.
        holder.switch.setOnClickListener {
            switchListener.invoke(holder.switch.isChecked, calendar)
        }
    }

    fun setData(calendarsList: List<CalendarsInstance>) {
        if (calendarList.size > 0)
            calendarList.clear()
        calendarList.addAll(calendarsList)
        notifyDataSetChanged()
    }

    fun setCheckedData(newData: List<CalendarsInfo>) {
        if (calendarCheckedList.size > 0)
            calendarCheckedList.clear()
        calendarCheckedList.addAll(newData)
        notifyDataSetChanged()
    }

    fun clearData() {
        if (calendarList.size > 0)
            calendarList.clear()
        if (calendarCheckedList.size > 0)
            calendarCheckedList.clear()
        notifyDataSetChanged()
    }

    // Restores the switch state stored for this calendar
    private fun getData(holder: CalendarViewHolder, calendar: CalendarsInstance){
        val id = calendar.id
        val checkedData = calendarCheckedList.firstOrNull { it.id == id }

        if (checkedData != null) {
            holder.switch.isChecked = checkedData.boolean
        } else {
            holder.switch.isChecked = false
        }
        if (calendarCheckedList.size == 0)
            holder.switch.isChecked = false
    }

    class CalendarViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: TextView = itemView.findViewById(R.id.list_item_calendars_name)
        val switch: SwitchCompat = itemView.findViewById(R.id.list_item_calendars_switch)
        val dividerBottom: View = itemView.findViewById(R.id.border)
    }
}
