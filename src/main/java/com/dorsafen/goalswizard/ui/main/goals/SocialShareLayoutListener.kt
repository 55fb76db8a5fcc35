package com.dorsafen.goalswizard.ui.main.goals

import android.view.View
import android.view.ViewTreeObserver
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.ui.main.sendprint.SendPrintManager

/** Hands the Goals screen's hidden share list to the share callback once it has been laid out. */
class SocialShareLayoutListener(
    private val callback: SendPrintManager.ViewCallback,
    private val fragment: GoalsFragment
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        val list: View? = fragment.view?.findViewById(R.id.temp_rv)
        list?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
        callback.onResult(list)
    }
}
