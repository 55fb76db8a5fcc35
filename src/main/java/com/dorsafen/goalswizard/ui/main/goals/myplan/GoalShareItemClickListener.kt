package com.dorsafen.goalswizard.ui.main.goals.myplan

import com.dorsafen.goalswizard.ui.main.shareobject.sharedialogs.ShareItemDialog
import com.dorsafen.goalswizard.wizard.IShareObject
import com.dorsafen.goalswizard.wizard.database.models.Goal

/** The plan screen's answer to "edit sharing" in the share dialog of its goal. */
class GoalShareItemClickListener(private val goalPlanFragment: GoalPlanFragment) : ShareItemDialog.ShareItemClickListener {
    override fun edit(any: IShareObject) {
        if (any is Goal) goalPlanFragment.shareGoal(any)
    }
}
