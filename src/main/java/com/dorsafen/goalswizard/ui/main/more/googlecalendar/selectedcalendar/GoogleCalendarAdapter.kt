/*
 * Lists calendars as rows with a checkbox image and a name, and draws the row whose id equals
 * calendarID as checked. Rows come in through setData and the checked id through setCheckedData,
 * which does not redraw anything itself. Tapping an unchecked row asks for a full rebind and
 * passes the row to the click listener, which can change the checked id before that rebind runs.
 */
package com.dorsafen.goalswizard.ui.main.more.googlecalendar.selectedcalendar

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.wizard.database.models.CalendarsInstance

class GoogleCalendarAdapter: RecyclerView.Adapter<GoogleCalendarAdapter.GoogleCalendarHolder>() {


    private var calendarsList: List<CalendarsInstance> = mutableListOf()
    /**
     * Holds the id of the checked row and is compared with CalendarsInstance.id, not calendarId.
     * It stays 0 until setCheckedData runs.
     */
    private var calendarID: Long = 0L
    /**
     * Set in onCreateViewHolder and read in bind, which RecyclerView only calls on a holder it has
     * already created.
     */
    private lateinit var context: Context
    private var onClickListener: ((CalendarsInstance) -> Unit)? = null

    fun setOnClickListener(listener: (CalendarsInstance) -> Unit) {
        this.onClickListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GoogleCalendarHolder {
        context = parent.context
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_google_calendar, parent, false)
        return GoogleCalendarHolder(view)
    }

    inner class GoogleCalendarHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

        private val checkBox: ImageView = itemView.findViewById(R.id.iv_checkbox)
        private val name: TextView = itemView.findViewById(R.id.tv_name)

        fun bind(calendarsInstance: CalendarsInstance) {

            if (calendarsInstance.id == calendarID) {
                checkBox.background = ContextCompat.getDrawable(context, R.drawable.ic_check_box_checked_1)
            } else {
                checkBox.background = ContextCompat.getDrawable(context, R.drawable.ic_checkbox_state_checked_false)
            }

            name.text = calendarsInstance.name

            itemView.setOnClickListener {

                var instance: CalendarsInstance? = calendarsInstance
                // Tapping the row that is already checked leaves instance null, so the listener is
                // not called for it.
                if (calendarsInstance.id == calendarID) {
                    checkBox.background = ContextCompat.getDrawable(context, R.drawable.ic_checkbox_state_checked_false)
                    instance = null
                } else {
                    checkBox.background = ContextCompat.getDrawable(context, R.drawable.ic_check_box_checked_1)
                }
                // This only schedules a rebind of all rows for a later layout pass, so the
                // listener below runs first and can update calendarID.
                notifyDataSetChanged()
                if (onClickListener != null && instance != null) {
                    instance?.let { calendar -> onClickListener?.invoke(calendar) }
                }
            }
        }

    }

    override fun getItemCount(): Int {
        return calendarsList.size
    }

    override fun onBindViewHolder(holder: GoogleCalendarHolder, position: Int) {
        holder.bind(calendarsList[position])
    }

    /**
     * A null list keeps the previous rows, but the rebind still runs, and that also shows any
     * checked id set earlier.
     */
    fun setData(calendarsList: List<CalendarsInstance>?) {
        if (calendarsList != null) {
            this.calendarsList = calendarsList
        }
        notifyDataSetChanged()
    }

    fun setCheckedData(calendarID: Long) {
        this.calendarID = calendarID
    }
}
