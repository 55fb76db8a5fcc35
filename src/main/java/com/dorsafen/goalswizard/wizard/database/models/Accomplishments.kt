package com.dorsafen.goalswizard.wizard.database.models

/** What the user completed lately and the points it is worth. */
data class Accomplishments(
    val goals: Int,
    val milestones: Int,
    val activities: Int,
    val points: Int
)
