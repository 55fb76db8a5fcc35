package com.dorsafen.goalswizard.ui.calendar

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.dorsafen.goalswizard.wizard.database.models.DataModel
import java.util.Calendar

/**
 * One day of the calendar pages: a DayView of the whole day (CalendarEventItem.MINUTE_HEIGHT px a
 * minute) in a DayScrollView, which follows the scroll the other days share. A page as wide as its
 * pager (the day and month pages) lies over their 52dp hour column: it writes the hours in that
 * column, each at its mark, and its DayView starts beside it (the week page's hour column is such a
 * page, as wide as the column).
 */
class DayPageHolder(context: Context, width: Int) : RecyclerView.ViewHolder(DayScrollView(context)) {

    private val dayView = DayView(context)

    init {
        itemView.layoutParams = RecyclerView.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT)
        val hours = if (width != ViewGroup.LayoutParams.MATCH_PARENT) 0
            else TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 52f, context.resources.displayMetrics).toInt()
        val layout = ConstraintLayout(context)
        // The first child: DayView's items take the page's first child as the day.
        layout.addView(
            dayView,
            ConstraintLayout.LayoutParams(0, 24 * 60 * CalendarEventItem.MINUTE_HEIGHT).apply {
                startToStart = ConstraintLayout.LayoutParams.PARENT_ID
                endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
                marginStart = hours
            }
        )
        if (hours > 0) for (hour in 0 until 24) {
            val time = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, 0) }.timeInMillis
            layout.addView(
                TextView(context).apply {
                    text = TimeUtils.getDayViewTimeString(context, time)
                    gravity = Gravity.CENTER_HORIZONTAL
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
                },
                ConstraintLayout.LayoutParams(hours, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    startToStart = ConstraintLayout.LayoutParams.PARENT_ID
                    topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                    topMargin = hour * 60 * CalendarEventItem.MINUTE_HEIGHT
                }
            )
        }
        (itemView as DayScrollView).addView(
            layout,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        )
    }

    fun bind(day: Long, dataModels: List<DataModel>?) {
        dayView.setData(day, dataModels.orEmpty().toMutableList())
    }
}
