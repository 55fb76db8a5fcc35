package com.dorsafen.goalswizard.ui.main.more.sharingdashboard.addsharedrecord

import com.dorsafen.goalswizard.wizard.IShareObject
import com.dorsafen.goalswizard.wizard.database.models.ActivityType
import com.dorsafen.goalswizard.wizard.database.models.Diary
import com.dorsafen.goalswizard.wizard.database.models.Goal
import com.dorsafen.goalswizard.wizard.database.models.Note
import com.dorsafen.goalswizard.wizard.database.models.SWList
import com.dorsafen.goalswizard.wizard.database.models.Task

/** How a record is to be shared with the collaborator; UnShare for not at all. */
enum class ObjectStatus {
    UnShare,
    Share,
    Collaborate,
    Assign;

    companion object {
        /** The status a stored share type stands for ("Share", "AssignerCollaborate", ...). */
        fun statusWithType(type: String): ObjectStatus = when {
            type.contains("Collaborate") -> Collaborate
            type.contains("Share") -> Share
            else -> UnShare
        }
    }
}

/** The tabs of the add-shared-record screen, in their order. */
enum class SharePagerType {
    Goal,
    Activity,
    Routine,
    Habit,
    Diary,
    Note,
    List
}

/** The tab a record belongs on; null for a task of another kind. */
fun IShareObject.sharePagerType(): SharePagerType? = when (this) {
    is Goal -> SharePagerType.Goal
    is Task -> when (activityType) {
        ActivityType.Activity -> SharePagerType.Activity
        ActivityType.Routine -> SharePagerType.Routine
        ActivityType.Habit -> SharePagerType.Habit
        else -> null
    }
    is Diary -> SharePagerType.Diary
    is Note -> SharePagerType.Note
    is SWList -> SharePagerType.List
    else -> null
}

/** What the rows of the add-shared-record pages ask of their screen. */
interface AddShareRecordClickListener {
    fun selectedAll(pagerType: SharePagerType)
    fun unSelectedAll(pagerType: SharePagerType)
    fun selectedItem(item: Pair<SharePagerType, IShareObject>)
    fun unSelectedItem(item: Pair<SharePagerType, IShareObject>)
    fun setStatus(item: Pair<ObjectStatus, IShareObject>)
}
