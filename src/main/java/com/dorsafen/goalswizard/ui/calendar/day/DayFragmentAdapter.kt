/*
 * Binds one DayPageHolder per entry of days, passing each page its day and that day's list looked
 * up in the map.
 */
package com.dorsafen.goalswizard.ui.calendar.day

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorsafen.goalswizard.ui.calendar.DayPageHolder
import com.dorsafen.goalswizard.wizard.database.models.DataModel

/** A page per day of days (midnight times), showing that day's tasks and occurrences from the map. */
open class DayFragmentAdapter(
    private val days: List<Long>,
    private var dataModels: Map<Long, List<DataModel>>,
    private val pageWidth: Int = ViewGroup.LayoutParams.MATCH_PARENT
) : RecyclerView.Adapter<DayPageHolder>() {

    fun setMap(dataModels: Map<Long, List<DataModel>>) {
        this.dataModels = dataModels
        // The day list stays fixed; every shown page is rebound with the new map.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DayPageHolder =
        DayPageHolder(parent.context, pageWidth)

    override fun onBindViewHolder(holder: DayPageHolder, position: Int) {
        // A day with no map entry gets null, which bind turns into an empty day; keys must equal
        // the day times exactly.
        holder.bind(days[position], dataModels[days[position]])
    }

    override fun getItemCount(): Int = days.size
}
