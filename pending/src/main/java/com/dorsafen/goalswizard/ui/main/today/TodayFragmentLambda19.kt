/*
 * Takes the app's own datamodels MenuItem, not the Android one, and forwards it with the fragment
 * to lambda$showAlertDialog$7.
 */
package com.dorsafen.goalswizard.ui.main.today

import com.dorsafen.goalswizard.datamodels.MenuItem

class TodayFragmentLambda19(
        val fragment: TodayFragment)
    : kotlin.jvm.functions.Function1<MenuItem, kotlin.Unit> {
    override fun invoke(item: MenuItem) {
        TodayFragment.`lambda$showAlertDialog$7`(this.fragment, item)
    }
}
