/*
 * On every click, sends the stored fragment and the clicked view, which may be null, to
 * lambda$setDailyRelatedButtons$35.
 */
package com.dorsafen.goalswizard.ui.main.today

import android.view.View

class TodayFragmentLambda31(
        val fragment: TodayFragment)
    : android.view.View.OnClickListener {
    override fun onClick(view: View?) {
        TodayFragment.`lambda$setDailyRelatedButtons$35`(this.fragment, view)
    }
}
