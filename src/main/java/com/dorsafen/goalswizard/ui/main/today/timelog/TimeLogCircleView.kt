/*
 * Draws the time log ring. setTimeLogList stores the items and redraws, and onDraw lays their arcs
 * end to end clockwise from twelve o'clock, each spanning its share of the circle.
 */
package com.dorsafen.goalswizard.ui.main.today.timelog

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat

/** A ring split into the items' shares of the day's time spent, in their colours. */
class TimeLogCircleView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {
    private var list: List<TimeLogColor> = emptyList()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val rect = RectF()

    fun setTimeLogList(timeLogList: List<TimeLogColor>) {
        list = timeLogList
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The stroke is an eighth of the shorter side, and the arc rectangle is inset by half of
        // it so the ring stays inside the view; a 200 px view gets a 25 px stroke.
        val stroke = minOf(width, height) / 8f
        paint.strokeWidth = stroke
        rect.set(stroke / 2, stroke / 2, width - stroke / 2, height - stroke / 2)
        var start = -90f
        list.forEach {
            // A share of 0.25 sweeps 90 degrees, and shares summing below 1 leave a gap.
            val sweep = it.percent * 360f
            paint.color = ContextCompat.getColor(context, it.colorId)
            canvas.drawArc(rect, start, sweep, false, paint)
            start += sweep
        }
    }
}
