package com.dorsafen.goalswizard.ui.calendar

import android.view.GestureDetector
import android.view.MotionEvent

/** DayScrollView's gestures: it takes every touch that starts on it, so the rest of the gesture reaches it. */
class GestureListener : GestureDetector.SimpleOnGestureListener() {

    override fun onDown(e: MotionEvent): Boolean = true
}
