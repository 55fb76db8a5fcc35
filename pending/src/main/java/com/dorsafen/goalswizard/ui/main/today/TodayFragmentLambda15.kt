/*
 * Called with an Android menu item and an integer position; forwards both, after the stored task
 * adapter and fragment, to lambda$setSubTaskButtons$36.
 */
package com.dorsafen.goalswizard.ui.main.today

import android.view.MenuItem

class TodayFragmentLambda15(
        val adapter: TaskAdapter,
        val fragment: TodayFragment)
    : kotlin.jvm.functions.Function2<MenuItem, Int, kotlin.Unit> {
    override fun invoke(item: MenuItem, position: Int) {
        TodayFragment.`lambda$setSubTaskButtons$36`(this.adapter, this.fragment, item, position)
    }
}
