package com.dorsafen.goalswizard.ui.main.today

import android.view.View

// Delegates to the lambda body compiled into TodayFragment.
class TodayFragmentExternalSyntheticLambda50(
    val fragment: TodayFragment,
) : View.OnClickListener {
    override fun onClick(view: View?) {
        // Only the fragment is captured, and the view comes from the click.
        TodayFragment.`$r8$lambda$y72HejGtERPidrUTGgeaHghV0w8`(fragment, view)
    }
}
