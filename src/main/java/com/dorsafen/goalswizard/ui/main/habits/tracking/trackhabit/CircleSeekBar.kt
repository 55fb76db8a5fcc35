package com.dorsafen.goalswizard.ui.main.habits.tracking.trackhabit

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.roundToLong
import kotlin.math.sin

/**
 * A circular seek bar: a ring whose arc, from the top clockwise, shows the points of the current
 * lap; one full lap is maxValue. Dragging the thumb round changes the points in steps of step,
 * and passing the top counts laps up or down (never below zero). The listener is told the points
 * of the lap and the count of full laps.
 */
class CircleSeekBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    var maxValue: Double = 1.0
        set(value) {
            field = if (value > 0) value else 1.0
            invalidate()
        }

    var step: Double = 1.0

    var seekBarChangeListener: OnSeekBarChangedListener? = null

    private var points = 0.0
    private var circle = 0L

    private val density = resources.displayMetrics.density
    private val strokeWidth = 12 * density
    private val thumbRadius = 12 * density
    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = this@CircleSeekBar.strokeWidth
        color = Color.rgb(0xDD, 0xE3, 0xEA)
    }
    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = this@CircleSeekBar.strokeWidth
        strokeCap = Paint.Cap.ROUND
        color = Color.rgb(0x2F, 0x80, 0xED)
    }
    private val thumbPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = Color.rgb(0x1E, 0x5F, 0xB8)
    }
    private val oval = RectF()

    /** Shows value (points and full laps of maxValue) without telling the listener. */
    fun setProgressDisplayAndInvalidate(value: Double) {
        val total = if (value > 0) value else 0.0
        circle = floor(total / maxValue).toLong()
        points = total - circle * maxValue
        invalidate()
    }

    private val radius: Float
        get() = min(width, height) / 2f - thumbRadius

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cx = width / 2f
        val cy = height / 2f
        val r = radius
        if (r <= 0) return
        oval.set(cx - r, cy - r, cx + r, cy + r)
        canvas.drawCircle(cx, cy, r, trackPaint)
        // A full lap already reached shows the whole ring.
        val sweep = if (circle > 0 && points == 0.0) 360f else (points / maxValue * 360).toFloat()
        canvas.drawArc(oval, -90f, sweep, false, progressPaint)
        val angle = Math.toRadians((sweep - 90).toDouble())
        canvas.drawCircle(cx + r * cos(angle).toFloat(), cy + r * sin(angle).toFloat(), thumbRadius, thumbPaint)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                parent?.requestDisallowInterceptTouchEvent(true)
                moveTo(event.x, event.y)
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                parent?.requestDisallowInterceptTouchEvent(false)
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    private fun moveTo(x: Float, y: Float) {
        // Angle from the top, clockwise, 0 until 360.
        var degrees = Math.toDegrees(atan2((x - width / 2f).toDouble(), (height / 2f - y).toDouble()))
        if (degrees < 0) degrees += 360.0
        var newPoints = degrees / 360 * maxValue
        if (step > 0) newPoints = (newPoints / step).roundToLong() * step
        if (newPoints >= maxValue) newPoints = 0.0
        if (newPoints == points) return
        // Crossing the top: from the last quarter (at least one step) to the first is a lap more, back is a lap less.
        // With two positions or fewer on the ring the direction cannot be told, and the quarter stays a plain quarter.
        val quarter = if (maxValue > 2 * step) maxOf(maxValue / 4, step) else maxValue / 4
        if (points >= maxValue - quarter && newPoints < quarter) {
            circle++
        } else if (points < quarter && newPoints >= maxValue - quarter) {
            if (circle > 0) circle-- else newPoints = 0.0
        }
        if (newPoints == points) return
        points = newPoints
        invalidate()
        seekBarChangeListener?.onPointsChanged(this, points, circle)
    }
}
