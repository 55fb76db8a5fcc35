package com.dorsafen.goalswizard.colors

import com.dorsafen.goalswizard.wizard.database.models.ThemeData

/**
 * The colours that differ by variant ([GWColors], [PWColors]); ApplicationUtil.color picks one. The resource-id
 * methods are also readable as properties, as their callers use them.
 */
abstract class BaseColors {
    abstract fun pickerColors(): List<Int>

    abstract fun themeColors(): List<ThemeData>?

    abstract fun backgroundColor(): Int

    abstract fun tabBarBackgroundColor(): Int

    abstract fun tabBarActiveTabColorStatesDrawable(): Int

    abstract fun daysViewActiveDayColor(): Int

    abstract fun cardDetailsColor(): Int

    val backgroundColor: Int
        get() = backgroundColor()

    val tabBarBackgroundColor: Int
        get() = tabBarBackgroundColor()

    val tabBarActiveTabColorStatesDrawable: Int
        get() = tabBarActiveTabColorStatesDrawable()

    val daysViewActiveDayColor: Int
        get() = daysViewActiveDayColor()

    val cardDetailsColor: Int
        get() = cardDetailsColor()
}
