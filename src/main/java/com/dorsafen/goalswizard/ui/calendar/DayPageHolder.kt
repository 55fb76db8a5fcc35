package com.dorsafen.goalswizard.ui.calendar

import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.dorsafen.goalswizard.wizard.database.models.DataModel

/**
 * One day of the calendar pages: a DayView of the whole day (CalendarEventItem.MINUTE_HEIGHT px a
 * minute) in a DayScrollView, which follows the scroll the other days share.
 */
class DayPageHolder(context: Context, width: Int) : RecyclerView.ViewHolder(DayScrollView(context)) {

    private val dayView = DayView(context)

    init {
        itemView.layoutParams = RecyclerView.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT)
        val layout = ConstraintLayout(context)
        layout.addView(
            dayView,
            ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 24 * 60 * CalendarEventItem.MINUTE_HEIGHT)
        )
        (itemView as DayScrollView).addView(
            layout,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        )
    }

    fun bind(day: Long, dataModels: List<DataModel>?) {
        dayView.setData(day, dataModels.orEmpty().toMutableList())
    }
}
