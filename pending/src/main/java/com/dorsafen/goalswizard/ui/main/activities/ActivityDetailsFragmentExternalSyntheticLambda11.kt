/*
 * Forwards a nullable Goal, with the held fragment, to onGoalSelected and returns that call's
 * result as is.
 */
package com.dorsafen.goalswizard.ui.main.activities

import com.dorsafen.goalswizard.wizard.database.models.Goal

class ActivityDetailsFragmentExternalSyntheticLambda11(val fragment: ActivityDetailsFragment) : Function1<Goal?, Any?> {

    override fun invoke(goal: Goal?): Any? {
        return ActivityDetailsFragment.onGoalSelected(fragment, goal)
    }
}
