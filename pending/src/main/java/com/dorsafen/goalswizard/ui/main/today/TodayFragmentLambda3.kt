/*
 * Handles view clicks by passing the stored fragment and the view, which may be null, to
 * lambda$new$0.
 */
package com.dorsafen.goalswizard.ui.main.today

import android.view.View

class TodayFragmentLambda3(
        val fragment: TodayFragment)
    : android.view.View.OnClickListener {
    override fun onClick(view: View?) {
        TodayFragment.`lambda$new$0`(this.fragment, view)
    }
}
