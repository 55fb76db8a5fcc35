/*
 * A view click listener that passes the fragment and the clicked view, possibly null, to
 * lambda$setAction$32.
 */
package com.dorsafen.goalswizard.ui.main.today

import android.view.View

class TodayFragmentLambda29(
        val fragment: TodayFragment)
    : android.view.View.OnClickListener {
    override fun onClick(view: View?) {
        TodayFragment.`lambda$setAction$32`(this.fragment, view)
    }
}
