/*
 * Adapts a function over a nullable Task into a call to a static ActivityDetailsFragment method,
 * passing the held fragment and returning that method's result.
 */
package com.dorsafen.goalswizard.ui.main.activities

import com.dorsafen.goalswizard.wizard.database.models.Task

class ActivityDetailsFragmentLambda60(@JvmField val fragment: ActivityDetailsFragment) :
    Function1<Task?, Any?> {
    override operator fun invoke(task: Task?): Any? {
        return ActivityDetailsFragment.`$r8$lambda$FyAfH0ctn2yKLCtid7ldY5WRHyQ`(fragment, task)
    }
}
