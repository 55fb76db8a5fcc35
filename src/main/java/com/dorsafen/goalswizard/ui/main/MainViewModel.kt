package com.dorsafen.goalswizard.ui.main

import android.view.MotionEvent
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * Shared by the main activity's screens: the touches on the window, which the swipe menus of the
 * lists read to close on a tap elsewhere (the activity posts each event it dispatches).
 */
class MainViewModel : ViewModel() {
    val onTouchLiveData = MutableLiveData<MotionEvent>()
}
