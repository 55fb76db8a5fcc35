package com.dorsafen.goalswizard.ui.main.today

import android.view.View

// Delegates to the lambda body compiled into TodayFragment.
class TodayFragmentExternalSyntheticLambda47(
    val fragment: TodayFragment,
) : View.OnClickListener {
    override fun onClick(view: View?) {
        // The clicked view is passed on even when it is null.
        TodayFragment.`$r8$lambda$ktZgYuO9jY5eSsiWdNZXS5hGPtI`(fragment, view)
    }
}
