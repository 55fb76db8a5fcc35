/*
 * Forwards a nullable Task, with the held fragment, to onTaskSelected; a null task is passed on,
 * not filtered here.
 */
package com.dorsafen.goalswizard.ui.main.activities

import com.dorsafen.goalswizard.wizard.database.models.Task

class ActivityDetailsFragmentExternalSyntheticLambda103(val fragment: ActivityDetailsFragment) : Function1<Task?, Any?> {

    override fun invoke(task: Task?): Any? {
        return ActivityDetailsFragment.onTaskSelected(fragment, task)
    }
}
