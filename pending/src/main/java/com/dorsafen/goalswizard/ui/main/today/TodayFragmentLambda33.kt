/*
 * A click listener holding a PopupWindow and the fragment; each click passes the window, then the
 * fragment, then the view, to lambda$setDailyRelatedButtons$38.
 */
package com.dorsafen.goalswizard.ui.main.today

import android.view.View
import android.widget.PopupWindow

class TodayFragmentLambda33(
        val window: PopupWindow,
        val fragment: TodayFragment)
    : android.view.View.OnClickListener {
    override fun onClick(view: View?) {
        TodayFragment.`lambda$setDailyRelatedButtons$38`(this.window, this.fragment, view)
    }
}
