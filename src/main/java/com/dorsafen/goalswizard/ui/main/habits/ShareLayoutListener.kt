package com.dorsafen.goalswizard.ui.main.habits

import android.view.ViewTreeObserver
import com.dorsafen.goalswizard.ui.main.sendprint.SendPrintManager

/** Hands the habits' off-screen share list to the callback once it has been laid out. */
class ShareLayoutListener(
    private val callback: SendPrintManager.ViewCallback,
    private val fragment: HabitsFragment
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        val list = fragment.binding.shareRecyclerViewHabits.tempRv
        list.viewTreeObserver.removeOnGlobalLayoutListener(this)
        callback.onResult(list)
    }
}
