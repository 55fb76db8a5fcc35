package com.dorsafen.goalswizard.ui.calendar

/** A view of the calendar pages told when an event starts or stops being dragged or resized. */
interface DragChangeListener {
    fun dragStarted()

    fun dragEnded()

    fun onResize(isResizing: Boolean)
}
