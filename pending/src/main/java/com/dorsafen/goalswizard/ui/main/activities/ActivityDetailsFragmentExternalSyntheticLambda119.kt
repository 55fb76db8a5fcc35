/*
 * Forwards a nullable list of any element type, with the held fragment, to onListReceived.
 */
package com.dorsafen.goalswizard.ui.main.activities

class ActivityDetailsFragmentExternalSyntheticLambda119(val fragment: ActivityDetailsFragment) : Function1<List<*>?, Any?> {

    override fun invoke(items: List<*>?): Any? {
        return ActivityDetailsFragment.onListReceived(fragment, items)
    }
}
