package com.dorsafen.goalswizard.ui.main.goals.myplan

import com.dorsafen.goalswizard.wizard.database.models.DataModel
import com.dorsafen.goalswizard.wizard.database.models.Task

/** What a plan row asks of the plan screen: its context menu, or the tracking history of an activity's target. */
interface GoalPlanClickListener {
    fun onClick(dataModel: DataModel)

    fun targetContainerClick(task: Task)
}
