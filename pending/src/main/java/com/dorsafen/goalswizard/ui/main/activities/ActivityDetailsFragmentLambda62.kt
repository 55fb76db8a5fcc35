/*
 * Function over nullable text that passes the held fragment and the CharSequence to a static
 * ActivityDetailsFragment method and returns whatever it gives back.
 */
package com.dorsafen.goalswizard.ui.main.activities

class ActivityDetailsFragmentLambda62(@JvmField val fragment: ActivityDetailsFragment) :
    Function1<CharSequence?, Any?> {
    override operator fun invoke(text: CharSequence?): Any? {
        return ActivityDetailsFragment.`$r8$lambda$9RP28fLK5NHpIksIjd6osbitPkU`(fragment, text)
    }
}
