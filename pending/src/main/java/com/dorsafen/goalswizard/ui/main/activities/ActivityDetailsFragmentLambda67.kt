/*
 * Function taking a nullable View that calls a static ActivityDetailsFragment method with the held
 * fragment and the view, returning its result.
 */
package com.dorsafen.goalswizard.ui.main.activities

import android.view.View

class ActivityDetailsFragmentLambda67(@JvmField val fragment: ActivityDetailsFragment) :
    Function1<View?, Any?> {
    override operator fun invoke(view: View?): Any? {
        return ActivityDetailsFragment.`$r8$lambda$yH0PaTAq5qqK5ZVjVX7x_LuOh1o`(fragment, view)
    }
}
