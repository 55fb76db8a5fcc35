/*
 * Lays out one day's tasks and task occurrences as CalendarEventItem blocks in a FrameLayout, with
 * a time label for drags. setData resets the view, sorts the models by begin and passes them to
 * fillInstances. fillInstances clips each model to the day, gives it a column from the blocks
 * placed before it, and wires its drag and touch listeners. The blocks are added in a posted
 * runnable, and onMeasure turns each block's position and eventsCount into its width and left
 * margin. setDragTime changes nothing until setDragHourVisibility has created the label.
 */
package com.dorsafen.goalswizard.ui.calendar

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.util.TypedValue
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.children
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.extensions.addDays
import com.dorsafen.goalswizard.extensions.addMilliseconds
import com.dorsafen.goalswizard.extensions.addMinutes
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

class DayView : FrameLayout {

    private var dragHourView: AppCompatTextView? = null
    private var addEventView: AppCompatTextView? = null
    /**
     * Midnight of the day the view was built, or now if removeTime yields null; setDragTime counts
     * minutes from this, not from date.
     */
    private var day = removeTime(Date()) ?: Date()
    /**
     * The day whose models are shown; setData sets it, and while it is null fillInstances uses the
     * current time instead.
     */
    var date: Date? = null
    /**
     * Looked up by a task's objectId to reuse a block, and read in the posted pass to skip adding;
     * setData clears it every time.
     */
    private val eventsMap: MutableMap<Long, CalendarEventItem> = mutableMapOf()
    /**
     * Scratch values for the model being placed; the overlap filter in fillInstances reads begin,
     * so it must be set before that filter runs.
     */
    private var begin = Date()
    private var end = Date()
    private var gestureDetector: GestureDetector? = null

    private var dataModelList: MutableList<DataModel>? = null

    /**
     * Whether a long press may start a drag; read from the dragItem XML attribute, and true by
     * default and in the code-only constructor.
     */
    private var dragItem: Boolean

    constructor(context: Context) : super(context) {
        dragItem = true
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        val a = context.theme.obtainStyledAttributes(attrs, R.styleable.DayView, 0, 0)
        dragItem = a.getBoolean(R.styleable.DayView_dragItem, true)
        a.recycle()
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        val a = context.theme.obtainStyledAttributes(attrs, R.styleable.DayView, 0, 0)
        dragItem = a.getBoolean(R.styleable.DayView_dragItem, true)
        a.recycle()
        init()
    }

    private fun init() {
        gestureDetector = GestureDetector(context, TapListener())
    }

    fun setDragHourVisibility(isVisible: Boolean) {
        // The time label is made on the first drag, and again once setData or a detach has let it go.
        if (dragHourView?.parent != this) dragHourView = AppCompatTextView(context).also { addView(it) }
        dragHourView?.visibility = if (isVisible) VISIBLE else GONE
    }

    fun setDragTime(minutes: Float) {
        // minutes is cut to an Int and used both as minutes after day and as the top margin in
        // pixels, so 90.7 gives the time 90 minutes after midnight and a 90 px offset.
        val date = day.addMinutes(minutes.toInt())
        dragHourView?.text = TimeUtils.getDayViewTimeString(context, date.time) ?: ""

        // A new params object on each call, so no earlier margin is kept.
        val layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        layoutParams.topMargin = minutes.toInt()

        dragHourView?.gravity = Gravity.CENTER_HORIZONTAL
        dragHourView?.layoutParams = layoutParams
    }

    fun setData(date: Long, dataModels: MutableList<DataModel>) {
        this.date = Date(date)
        // The caller's list is kept and sorted in place, so the caller sees the new order.
        this.dataModelList = dataModels
        // Every child goes, the drag label included, before blocks are rebuilt; with a null or
        // empty list the view stays empty.
        removeAllViews()
        eventsMap.clear()
        if (dataModelList.isNullOrEmpty()) return
        // Tasks and occurrences first, then by begin time
        dataModelList?.sortWith(
            compareBy<DataModel>(
                {
                    // Any other model type sorts after both, so fillInstances meets such models
                    // last and skips them.
                    when (it) {
                        is Task -> 0
                        is TaskOccurrence -> 0
                        else -> Int.MAX_VALUE
                    }
                },
                {
                    // Begin order matters: fillInstances only checks whether a block's begin falls
                    // inside blocks placed before it, so an earlier block must come first to be
                    // seen.
                    when (it) {
                        is Task -> it.begin
                        is TaskOccurrence -> it.begin
                        else -> 0
                    }
                }
            )
        )

        val dataModels = dataModelList ?: return
        fillInstances(dataModels)
    }

    private fun fillInstances(dataModels: MutableList<DataModel>) {
        val items = mutableListOf<CalendarEventItem>()
        for (dataModel in dataModels) {
            // The task is null for an occurrence without one; begin and end still come from the
            // occurrence.
            val task: Task? = when (dataModel) {
                is Task -> {
                    dataModel
                }

                is TaskOccurrence -> {
                    dataModel.task
                }

                else -> {
                    // Skips only this model; the remaining ones are still placed.
                    continue
                }
            }

            begin = when (dataModel) {
                is Task -> {
                    Date(task?.begin ?: 0L)
                }

                is TaskOccurrence -> {
                    Date(dataModel.begin)
                }

                else -> {
                    Date()
                }
            }
            end = when (dataModel) {
                is Task -> {
                    Date(task?.end ?: 0L)
                }

                is TaskOccurrence -> {
                    Date(dataModel.end)
                }

                else -> {
                    Date()
                }
            }

            // The day's window runs from midnight of date to one millisecond before the next
            // midnight.
            val dayBegin = date?.let { removeTime(it) } ?: Date()
            val dayEnd = dayBegin.addDays(1).addMilliseconds(-1)

            // Clamp only the current item; the overlap test below clips the other items' times
            // to this day.
            if (begin.time < dayBegin.time) begin = dayBegin

            // A task from 22:00 the day before to 01:00 on date is kept as 00:00–01:00, and one
            // running past midnight ends at 23:59:59.999.
            if (end.time > dayEnd.time) end = dayEnd

            // Reuses the block stored under the task's objectId when there is one, or else creates
            // a new block; either way the block takes this model.
            val eventItem =
                task?.let { eventsMap[it.objectId] } ?: CalendarEventItem(context)
            when (dataModel) {
                is Task -> {
                    eventItem.dataModel = dataModel
                }

                is TaskOccurrence -> {
                    eventItem.dataModel = dataModel
                }
            }

            // Already placed items that overlap the begin of this one
            val eventsList = items.filter { calendarEventItem ->
                val itemDataModel = calendarEventItem.dataModel

                when (itemDataModel) {
                    is Task -> {
                        // This block overlaps when its begin lies in [itemBegin, itemEnd) of an
                        // earlier block: a block ending at 10:00 doesn't overlap one that starts
                        // at 10:00.
                        val beginTime = begin.getMinutesOfDay()
                        val itemBegin = Date(max(itemDataModel.begin, dayBegin.time)).getMinutesOfDay()
                        val itemEnd = Date(min(itemDataModel.end, dayEnd.time)).getMinutesOfDay()
                        itemBegin <= beginTime && beginTime < itemEnd
                    }

                    is TaskOccurrence -> {
                        val beginTime = begin.getMinutesOfDay()
                        val itemBegin = Date(max(itemDataModel.begin, dayBegin.time)).getMinutesOfDay()
                        val itemEnd = Date(min(itemDataModel.end, dayEnd.time)).getMinutesOfDay()
                        itemBegin <= beginTime && beginTime < itemEnd
                    }

                    else -> {
                        false
                    }
                }
            }.sortedBy {
                // Ascending position lets the loop below find the first free column in one pass.
                it.position
            }

            // The count starts as this block plus every earlier block it overlaps; the loop below
            // may then raise the counts of those blocks.
            eventItem.eventsCount = eventsList.size + 1
            eventItem.position = 1

            if (parent != null) {
                // The parent's first child must be a DayView, or the cast throws
                // ClassCastException.
                eventItem.hoursView = (parent as ViewGroup).getChildAt(0) as DayView
            }

            for (calendarEventItem in eventsList) {
                // With A in column 1 and B in column 2, a block C overlapping both starts at 1,
                // meets A and moves to 2, then meets B and moves to 3; A and B each get
                // eventsCount max(old, 3) = 3.
                if (calendarEventItem.position == eventItem.position) {
                    eventItem.position += 1
                    calendarEventItem.eventsCount =
                        max(calendarEventItem.eventsCount, eventItem.eventsCount)
                }
            }

            eventItem.setOnLongClickListener { v ->
                if (!dragItem) return@setOnLongClickListener false
                val item = v as CalendarEventItem
                val task: Task? = when (item.dataModel) {
                    is Task -> item.dataModel as Task
                    is TaskOccurrence -> (item.dataModel as TaskOccurrence).task
                    else -> null
                }
                when (item.dataModel) {
                    is TaskOccurrence -> if ((item.dataModel as TaskOccurrence).task?.times?.isNotEmpty() == true) {
                        val toast = Toast.makeText(
                            context,
                            context.getString(R.string.you_can_not_drag_this_occurrence),
                            Toast.LENGTH_SHORT
                        )
                        toast.show()
                        return@setOnLongClickListener false
                    }

                    else -> {}
                }
                // A model with no task, or with a read-only task, can't be dragged.
                if (task == null || task.isReadOnly) return@setOnLongClickListener false

                val myShadow = com.dorsafen.goalswizard.ui.calendar.DragShadowBuilder(item)
                // touchedY was stored at ACTION_DOWN by the touch listener below, which runs
                // before the long press fires.
                item.shadowY = item.touchedY
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // The block itself is the drag's local state and no ClipData is sent, so drop
                    // handlers get the block through the drag event; startDrag serves API levels
                    // below 24.
                    item.startDragAndDrop(null, myShadow, item, View.DRAG_FLAG_OPAQUE)
                } else {
                    item.startDrag(null, myShadow, item, 0)
                }
                return@setOnLongClickListener true
            }

            eventItem.setOnTouchListener { view, motionEvent ->
                val item = view as CalendarEventItem
                // Resolved on every touch event, so each touch resets the background to the
                // theme's selectable background.
                val outValue = TypedValue()
                context.theme.resolveAttribute(
                    android.R.attr.selectableItemBackground,
                    outValue,
                    true
                )
                item.setBackgroundResource(outValue.resourceId)

                when (motionEvent.action) {
                    MotionEvent.ACTION_DOWN -> {
                        item.touchedX = motionEvent.x
                        item.touchedY = motionEvent.y
                    }
                }
                // Returning false lets the view's own click and long-click handling go on.
                return@setOnTouchListener false
            }

            // Each model gets its own block, several occurrences of one task included.
            items.add(eventItem)

        }
        // Runs after the current UI message, so blocks are added after setData returns; eventsMap
        // and each block's parent are read at that time.
        post {
            for (item in items) {
                val objectId: Long? = item.dataModel?.objectId
                // A block whose objectId is a key of eventsMap isn't added again; if it is already
                // attached, it only re-runs measureEventPlace.
                if (objectId == null || !eventsMap.containsKey(objectId)) {
                    if (null == item.parent || null != objectId) {
                        addView(item)
                    }
                } else {
                    if (null != item.parent) {
                        item.measureEventPlace()
                    }
                }
            }
        }
    }

    /**
     * Each block takes its share of the day's width (its column of eventsCount) as the day is measured, so it
     * follows the day's width when that changes; CalendarEventItem places it at its time.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val dayWidth = MeasureSpec.getSize(widthMeasureSpec)
        for (item in children.filterIsInstance<CalendarEventItem>()) (item.layoutParams as LayoutParams).apply {
            // Integer division: a 1000 px day with eventsCount 3 gives width 333, and position 2
            // gets leftMargin 333; max(…, 1) keeps a count of 0 from dividing by zero.
            width = dayWidth / max(item.eventsCount, 1)
            leftMargin = (item.position - 1) * width
        }
        // The params change first, so FrameLayout measures the blocks at their new widths.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onDetachedFromWindow() {
        // Only the references are cleared; no child is removed here.
        gestureDetector = null
        dragHourView = null
        addEventView = null
        super.onDetachedFromWindow()
    }
}
