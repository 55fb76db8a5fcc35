package com.dorsafen.goalswizard.ui.main.journal.lists

import com.dorsafen.goalswizard.wizard.database.models.SWList
import com.dorsafen.goalswizard.wizard.database.models.SWListItem

/** The orders of the Lists page (ListsListViewModel): "newest" for lists. */
class ListsNewestFirstComparator : Comparator<SWList> {
    override fun compare(a: SWList, b: SWList) = b.createdAt.compareTo(a.createdAt)
}

/** "Newest" for list items. */
class ListItemsNewestFirstComparator : Comparator<SWListItem> {
    override fun compare(a: SWListItem, b: SWListItem) = b.createdAt.compareTo(a.createdAt)
}

/** "Priority" for lists: a list has no priority of its own, so lists keep the order they were made in. */
class ListsOldestFirstComparator : Comparator<SWList> {
    override fun compare(a: SWList, b: SWList) = a.createdAt.compareTo(b.createdAt)
}

/** "Priority" for list items: Highest, High, Normal, then items with none. */
class ListItemsByPriorityComparator : Comparator<SWListItem> {
    override fun compare(a: SWListItem, b: SWListItem) =
        (b.priorityLevel?.ordinal ?: -1).compareTo(a.priorityLevel?.ordinal ?: -1)
}

/** "Custom" for lists: the saved position (a list missing from the saved order has -1 and comes first). */
class ListsByPositionComparator : Comparator<SWList> {
    override fun compare(a: SWList, b: SWList) = a.positionInList.compareTo(b.positionInList)
}

/** "Custom" for list items, by their saved position in their list. */
class ListItemsByPositionComparator : Comparator<SWListItem> {
    override fun compare(a: SWListItem, b: SWListItem) = a.positionInList.compareTo(b.positionInList)
}

/** After every order: completed items go below the open ones (a stable sort keeps the rest as it is). */
class ListItemsCompletedLastComparator : Comparator<SWListItem> {
    override fun compare(a: SWListItem, b: SWListItem) =
        (a.status == "Completed").compareTo(b.status == "Completed")
}
