package com.dorsafen.goalswizard.wizard.database.coachmark

import androidx.room.Entity
import androidx.room.PrimaryKey

/** How far the coach marks of a page got: the last position shown and how many were shown. */
@Entity(tableName = "coachMark")
data class CoachMark(
    @PrimaryKey var pageName: String,
    var positionInList: Int,
    var showCount: Int
)
