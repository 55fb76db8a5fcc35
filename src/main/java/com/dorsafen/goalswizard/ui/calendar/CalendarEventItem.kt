package com.dorsafen.goalswizard.ui.calendar

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.TypedValue
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.view.doOnLayout
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.extensions.getMinutesOfDay
import com.dorsafen.goalswizard.ui.begin
import com.dorsafen.goalswizard.ui.end
import com.dorsafen.goalswizard.wizard.database.models.DataModel
import com.dorsafen.goalswizard.wizard.database.models.Task
import com.dorsafen.goalswizard.wizard.database.models.TaskOccurrence
import com.dorsafen.goalswizard.wizard.removeTime
import java.util.Date
import kotlin.math.max
import kotlin.math.min

/**
 * One task or occurrence in a DayView: its name in a block placed by its time (MINUTE_HEIGHT px a
 * minute, as DayScrollView reads drops) and sharing the width with the items it overlaps
 * (eventsCount columns, this one in column position, counted from 1). A tap opens it through
 * CalendarController.
 */
class CalendarEventItem(context: Context) : AppCompatTextView(context) {

    var dataModel: DataModel? = null
        set(value) {
            field = value
            text = task?.name
        }

    var eventsCount = 1
    var position = 1

    /** The first DayView of the page, which shows the time while this item is dragged. */
    var hoursView: DayView? = null

    /** Where in this item the drag was picked up, and where it was last touched. */
    var shadowY = 0f
    var touchedX = 0f
    var touchedY = 0f

    private val task: Task?
        get() = when (val model = dataModel) {
            is Task -> model
            is TaskOccurrence -> model.task
            else -> null
        }

    /** The block's colour, drawn under the name in onDraw: DayView sets the touch ripple as the background on a touch. */
    private val block = Paint().apply { color = ContextCompat.getColor(context, R.color.color_primary) }

    /** A gap at the block's right and bottom, so blocks side by side or one after another stand apart. */
    private val gap = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, resources.displayMetrics)

    init {
        setOnClickListener { task?.let { CalendarController.eventItemClickListener?.onEventItemClick(it) } }
        setTextColor(ContextCompat.getColor(context, R.color.white))
        (gap * 2).toInt().let { setPadding(it, it, it, it) }
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawRect(0f, 0f, width - gap, height - gap, block)
        super.onDraw(canvas)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        measureEventPlace()
    }

    /**
     * Places the block at its time in its DayView once the day is laid out (at least 30 minutes high, not past
     * midnight); its width and column are the day's to give as it is measured (DayView.onMeasure), as the day may
     * have no width yet. The day's layout pass, which runs this, drops the block's request for a new layout (the day
     * is still laying out), so it is asked again after that pass.
     */
    fun measureEventPlace() {
        val dayView = parent as? DayView ?: return
        dayView.doOnLayout {
            val (begin, end) = when (val model = dataModel) {
                is Task -> model.begin to model.end
                is TaskOccurrence -> model.begin to model.end
                else -> return@doOnLayout
            }
            val dayBegin = removeTime(dayView.date)?.time ?: begin
            val beginMinutes = if (begin < dayBegin) 0 else Date(begin).getMinutesOfDay()
            val minutes = min(max(((end - max(begin, dayBegin)) / 60_000).toInt(), 30), 24 * 60 - beginMinutes)
            layoutParams = FrameLayout.LayoutParams(0, minutes * MINUTE_HEIGHT).apply {
                topMargin = beginMinutes * MINUTE_HEIGHT
            }
            post { requestLayout() }
        }
    }

    companion object {
        const val MINUTE_HEIGHT = 4
    }
}
