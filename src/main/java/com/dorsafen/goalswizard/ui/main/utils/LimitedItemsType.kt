package com.dorsafen.goalswizard.ui.main.utils

/**
 * The kinds of items the Free plan holds a limited number of.
 */
enum class LimitedItemsType {
    GOALS,
    ACTIVITY,
    ROUTINES,
    DIARY,
    NOTE
}

/**
 * How many items of a kind the Free plan holds; callers apply it only when the plan is Free.
 */
fun numberOfFreeItems(type: LimitedItemsType): Int = when (type) {
    LimitedItemsType.GOALS -> 3
    LimitedItemsType.ACTIVITY -> 5
    LimitedItemsType.ROUTINES -> 3
    LimitedItemsType.DIARY -> 3
    LimitedItemsType.NOTE -> 10
}
