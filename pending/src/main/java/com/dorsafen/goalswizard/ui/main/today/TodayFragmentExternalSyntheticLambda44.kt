package com.dorsafen.goalswizard.ui.main.today

import android.view.View
import android.widget.PopupWindow

// Delegates to the lambda body compiled into TodayFragment.
class TodayFragmentExternalSyntheticLambda44(
    val window: PopupWindow,
    val fragment: TodayFragment,
) : View.OnClickListener {
    override fun onClick(view: View?) {
        // The popup window is fixed at creation, while the clicked view may be null.
        TodayFragment.`$r8$lambda$MYi0VLQASfZsxcra9_cqQ_ZtoKQ`(window, fragment, view)
    }
}
