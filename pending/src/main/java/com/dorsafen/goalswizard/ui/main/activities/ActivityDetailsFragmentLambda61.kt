/*
 * Wraps a nullable View as a Function1 argument, handing it with the held fragment to a static
 * ActivityDetailsFragment method and returning its result.
 */
package com.dorsafen.goalswizard.ui.main.activities

import android.view.View

class ActivityDetailsFragmentLambda61(@JvmField val fragment: ActivityDetailsFragment) :
    Function1<View?, Any?> {
    override operator fun invoke(view: View?): Any? {
        return ActivityDetailsFragment.`$r8$lambda$FrH4zemdxnrMHhVfFvvrTA145zI`(fragment, view)
    }
}
