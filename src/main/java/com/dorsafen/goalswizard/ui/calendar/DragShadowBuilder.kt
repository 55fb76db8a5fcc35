/*
 * Sizes the drag shadow to the dragged item and pins it at the touched point.
 */
package com.dorsafen.goalswizard.ui.calendar

import android.graphics.Point
import android.view.View

/** The dragged event's picture, held where the item was touched. */
class DragShadowBuilder(private val item: CalendarEventItem) : View.DragShadowBuilder(item) {

    override fun onProvideShadowMetrics(outShadowSize: Point, outShadowTouchPoint: Point) {
        // Zero sizes become 1, as the framework rejects a shadow without positive width and
        // height.
        outShadowSize.set(max1(item.width), max1(item.height))
        outShadowTouchPoint.set(item.touchedX.toInt(), item.touchedY.toInt())
    }

    private fun max1(value: Int) = if (value > 0) value else 1
}
