package com.dorsafen.goalswizard.ui.main.goals.goaldetails

import com.dorsafen.goalswizard.wizard.database.models.GoalType

// Forwards the selected goal type to the fragment
internal class GoalTypeSelectedFunction(private val fragment: GoalDetailsFragment) : (GoalType) -> Any? {

  /**
   * Passes the selected type straight on and returns whatever onGoalTypeSelected returns.
   */
  override fun invoke(p1: com.dorsafen.goalswizard.wizard.database.models.GoalType): Any? {
    return this.fragment.onGoalTypeSelected(p1)
  }
}
