/*
 * Keeps a vertically scrolling calendar day area in step with a shared scroll position, and lets
 * users drag calendar items to a new time and day. Scrolling here is pushed to CalendarController,
 * which calls updateScroll on the registered views. The stored offset is reapplied on attach and
 * after each layout. During a drag, onDragEvent scrolls automatically near the edges and snaps the
 * shadow to 15-minute slots for the day view's drag time. On drop it works out the target column
 * and saves a Task directly, or saves a TaskOccurrence on a background coroutine.
 */
package com.dorsafen.goalswizard.ui.calendar

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.DragEvent
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.ScrollView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.dorsafen.goalswizard.extensions.addDays
import com.dorsafen.goalswizard.extensions.addMinutes
import com.dorsafen.goalswizard.extensions.getHourOfDay
import com.dorsafen.goalswizard.extensions.getMinutesOfDay
import com.dorsafen.goalswizard.extensions.toTime
import com.dorsafen.goalswizard.extensions.toTimeString
import com.dorsafen.goalswizard.ui.begin
import com.dorsafen.goalswizard.wizard.removeTime
import com.dorsafen.goalswizard.wizard.toStringFormat
import com.dorsafen.goalswizard.wizard.toTime
import com.dorsafen.goalswizard.wizard.database.models.Task
import com.dorsafen.goalswizard.wizard.database.models.TaskOccurrence

import java.util.Date

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class DayScrollView: ScrollView, DragChangeListener, ScrollPositionListener {

    /**
     * Last known shared offset. This private field shadows the inherited scrollY property, so the
     * view's real offset is read and written through getScrollY and setScrollY.
     */
    private var scrollY = 0L
    private var resize = false

    private var scrollBeginY = 0f
    private var scrollBeginX = 0f
    private var currentY = 0f
    private var currentX = 0f
    private var dragLoc = false
    private var leftOffset = 0
    private var rightOffset = 0
    /**
     * Time in milliseconds before which the edge-hold check in DRAG_LOCATION may not fire again.
     * It is 0 only until the first drag event sets it one second ahead.
     */
    private var nextDragCalc = 0L
    private var mScaleDetector: ScaleGestureDetector? = null
    private var gestureDetector = GestureDetector(context, GestureListener())

    constructor(context: Context): super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?): super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int): super(context, attrs, defStyleAttr) {
        init()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Removal comes first because init already registered this view in the constructor, and a
        // view attached again after a detach must be registered again.
        CalendarController.removeScrollListener(this)
        CalendarController.addScrollListener(this)
        scrollY = CalendarController.getScrollPosition()
        setScrollY(scrollY.toInt())
    }

    override fun onDragEvent(event: DragEvent): Boolean {
        val y = event.y
        if (nextDragCalc == 0L) {
            nextDragCalc = System.currentTimeMillis() + 1000
            scrollBeginX = event.x
            scrollBeginY = event.y
        }
        currentX = event.x
        currentY = event.y
        val layout = getChildAt(0) as ConstraintLayout
        if (event.action == DragEvent.ACTION_DRAG_STARTED) {
            val v = event.localState as CalendarEventItem
            v.visibility = INVISIBLE
            v.hoursView?.setDragHourVisibility(true)
        } else if (event.action == DragEvent.ACTION_DRAG_LOCATION) {
            // The edge scroll is faster the closer the finger is to the edge. At y = 10, (90 -
            // 2.5) truncates to 87, and -87 / 2 scrolls up 43 pixels. The bottom band mirrors this
            // using the distance from measuredHeight.
            if (y < 90) {
                smoothScrollBy(0, -(90 - y / 4).toInt() / 2)
            } else if (y > (measuredHeight - 90)) {
                smoothScrollBy(0, (90 - (measuredHeight - y) / 4).toInt() / 2)
            }
            val xPos = event.x
            val v = event.localState as CalendarEventItem
            if (!dragLoc) {
                if (scrollBeginY == 0f) {
                    scrollBeginY = event.y
                    scrollBeginX = event.x
                } else {
                    val currentTime = System.currentTimeMillis()
                    // The check fires only once per throttle window. When the pointer is outside
                    // the offsets and the deadline has passed, it locks for 500 ms and pushes the
                    // deadline 1.5 seconds ahead.
                    if ((xPos < leftOffset || xPos > rightOffset) && currentTime > nextDragCalc) {
                        nextDragCalc = currentTime + 1500
                        dragLoc = true
                        scrollBeginX = xPos
                        scrollBeginY = event.y
                        postDelayed(dragRunnable, 500)
                    }
                }
            }
            // Minutes of the day under the drag shadow, snapped to 15-minute steps
            var yPos = (y + getScrollY() - v.shadowY) / 4 + 5
            // The scale is 4 pixels per minute. With y 400, scroll 2000 and shadowY 20, (2380) / 4
            // + 5 = 600. Adding 3 gives 603, and subtracting 603 % 15 = 3 snaps it back to 600,
            // which is 10:00.
            yPos += (3f)
            var diff = yPos % 15
            yPos -= diff
            // If the first child is not a DayView, the event still counts as handled, but no drag
            // time is shown.
            val childDayView = (layout.getChildAt(0) as? DayView) ?: return true
            if (yPos < 0) yPos = 0f
            childDayView.setDragTime(yPos)
        } else if (event.action == DragEvent.ACTION_DROP) {
            val v = event.localState as CalendarEventItem
            var yPos = (y + getScrollY() - v.shadowY) / 4 + 5
            yPos += (3f)
            var diff = yPos % 15
            yPos -= diff
            if (yPos < 0) yPos = 0f
            // A dropped item with no parent is rejected. Its parent DayView supplies the original
            // date.
            val grid = v.parent ?: return false
            // Number of day columns between the original and the drop position
            var dayOffset = 0
            // Each RecyclerView found overwrites dayOffset, so the last one decides. Its width is
            // split into 5 equal columns, and both indices are clamped to 1..5.
            for (i in 0 until layout.childCount) {
                val recyclerView = layout.getChildAt(i)
                if (recyclerView is RecyclerView) {
                    val childRect = Rect()
                    recyclerView.getHitRect(childRect)
                    val colWidth = (childRect.right - childRect.left) / 5
                    val col = IntArray(2)
                    (v.parent as DayView).getLocationOnScreen(col)
                    var origIndex = 0
                    while (true) {
                        val scrollX = colWidth * origIndex + childRect.left
                        // This counts the column left edges that are not past the x position. With
                        // width 500, left 0 and x 100, it stops at edge 200 with index 2. A drop
                        // at x 350 gives 4, so dayOffset is 2.
                        if (scrollX > col[0] || origIndex == 5) break
                        origIndex++
                    }
                    if (origIndex <= 0) origIndex = 1 else if (origIndex >= 5) origIndex = 5
                    var index = 0
                    while (true) {
                        val scrollX = colWidth * index + childRect.left
                        if (scrollX > event.x.toInt() || index == 5) break
                        index++
                    }
                    if (index <= 0) index = 1 else if (index >= 5) index = 5
                    dayOffset = index - origIndex
                }
            }
            val dayView = grid as DayView
            // The new date is the original day with its time cleared, shifted by dayOffset days,
            // plus the snapped minutes. A null date rejects the drop.
            val newDate = dayView.date?.removeTime()?.addDays(dayOffset)?.addMinutes(yPos.toInt()) ?: return false
            when {
                v.dataModel is Task -> {
                    // A drop onto the item's current begin time restores the item and saves
                    // nothing.
                    if ((v.dataModel as Task).begin == newDate.time) {
                        v.visibility = VISIBLE
                        return false
                    }
                    (v.dataModel as Task).safeTime = toTime(newDate.getHourOfDay(), newDate.getMinutesOfDay() % 60).toTimeString()
                    (v.dataModel as Task).date = newDate.removeTime()
                    (v.dataModel as Task).save()
                }
                // Occurrences are saved on a coroutine because the new-day case waits for database
                // saves.
                v.dataModel is TaskOccurrence -> {
                    if ((v.dataModel as TaskOccurrence).begin == newDate.time) {
                        v.visibility = VISIBLE
                        return false
                    }
                    (v.dataModel as TaskOccurrence).saveTaskOccurrence(
                        newDate.removeTime(),
                        toTime(newDate.getHourOfDay(), newDate.getMinutesOfDay() % 60).toTimeString().toTime()
                    )
                }
            }
        } else if (event.action == DragEvent.ACTION_DRAG_ENDED) {
            val v = event.localState as CalendarEventItem
            v.visibility = VISIBLE
            v.hoursView?.setDragHourVisibility(false)
        }
        return true
    }

    /**
     * Runs 500 ms after an edge-hold check fires. It takes the latest pointer position as the new
     * start point and unlocks the check.
     */
    private val dragRunnable = Runnable {
        scrollBeginY = currentY
        scrollBeginX = currentX
        dragLoc = false
    }

    private fun init() {
        CalendarController.addScrollListener(this)
        scrollY = CalendarController.getScrollPosition()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        CalendarController.removeScrollListener(this)
    }

    /**
     * The parent handles scrolling and child touches first. The gesture detectors then see the
     * same event, and the event counts as consumed if either side consumed it.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        val handled = super.dispatchTouchEvent(ev)
        mScaleDetector?.onTouchEvent(ev)
        return gestureDetector.onTouchEvent(ev) || handled
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        // Each user or programmatic scroll is published, so the other registered views follow this
        // offset.
        CalendarController.updateScroll(getScrollY())
    }

    override fun updateScroll(position: Int) {
        // The incoming position is also stored so that onLayout can reapply it.
        setScrollY(position)
        this.scrollY = position.toLong()
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        // A layout pass can reset the offset, so the stored shared position is restored after
        // every layout.
        setScrollY(scrollY.toInt())
    }

    override fun dragStarted() {

    }

    override fun dragEnded() {

    }

    override fun onResize(isResizing: Boolean) {
        resize = isResizing
    }

    private fun TaskOccurrence.saveTaskOccurrence(newDate: Date, newTime: Date?) {
        GlobalScope.launch {
            // Dates are compared at day level through their MM/dd/yyyy strings. On the same day
            // only the time changes. Two null dates also count as the same day.
            if (this@saveTaskOccurrence.date?.getFormattedDate() == newDate.getFormattedDate())
                time = newTime
            else {
                // Moving to another day creates a copy with the new date and time and waits for
                // its save. Only then is the original marked Rescheduled.
                TaskOccurrence(
                    this@saveTaskOccurrence.taskId,
                    "",
                    this@saveTaskOccurrence.completionCount,
                    newDate,
                    newTime,
                    this@saveTaskOccurrence.result,
                    this@saveTaskOccurrence.unit,
                    this@saveTaskOccurrence.note,
                    task = this@saveTaskOccurrence.task,
                    reminderEnabled = this@saveTaskOccurrence.reminderEnabled,
                    reminderInterval = this@saveTaskOccurrence.reminderInterval
                ).save().await()
                status = "Rescheduled"
            }
            // The original is saved in both branches, with either its new time or its new status.
            save().await()
        }
    }

    private fun Date?.getFormattedDate(): String? {
        // Null dates give a null string.
        return this?.toStringFormat("MM/dd/yyyy")
    }
}
