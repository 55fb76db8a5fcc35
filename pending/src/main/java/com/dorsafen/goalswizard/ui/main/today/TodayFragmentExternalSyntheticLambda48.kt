package com.dorsafen.goalswizard.ui.main.today

import android.view.View
import android.widget.PopupWindow

// Delegates to the lambda body compiled into TodayFragment.
class TodayFragmentExternalSyntheticLambda48(
    val window: PopupWindow,
    val fragment: TodayFragment,
) : View.OnClickListener {
    override fun onClick(view: View?) {
        // Keeps the popup window referenced for as long as this listener is registered.
        TodayFragment.`$r8$lambda$axsdWH1216MgtrroX5KvzJCyK_s`(window, fragment, view)
    }
}
