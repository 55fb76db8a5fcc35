package com.dorsafen.goalswizard.ui.calendar

import android.view.GestureDetector

/** The gesture listener DayView builds its detector with; DayView handles no gesture of its own. */
class TapListener : GestureDetector.SimpleOnGestureListener()
