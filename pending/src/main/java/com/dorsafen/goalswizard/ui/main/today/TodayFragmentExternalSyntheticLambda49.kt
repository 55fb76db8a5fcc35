package com.dorsafen.goalswizard.ui.main.today

import android.view.View

// Delegates to the lambda body compiled into TodayFragment.
class TodayFragmentExternalSyntheticLambda49(
    val fragment: TodayFragment,
) : View.OnClickListener {
    override fun onClick(view: View?) {
        // Keeps the fragment referenced for as long as this listener stays attached.
        TodayFragment.`$r8$lambda$YpNvb1Mb9o7_ERbHP1BDYeiF1iA`(fragment, view)
    }
}
