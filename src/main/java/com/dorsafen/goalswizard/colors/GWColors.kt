/*
 * Supplies this variant's color palette and theme-dependent color resources under the BaseColors
 * contract. The two list methods resolve ids into color ints through the held Context and build a
 * new list on every call. Every other method returns a raw resource id that the caller must
 * resolve. Those methods first ask ThemeManager whether dark mode is on, and only when it is off
 * do they switch on the selected SWTheme, so dark mode overrides any theme. Nothing is cached, so
 * each call reflects ThemeManager's state at that moment.
 */
package com.dorsafen.goalswizard.colors

import android.content.Context
import androidx.core.content.ContextCompat
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.utils.SWTheme
import com.dorsafen.goalswizard.utils.ThemeManager
import com.dorsafen.goalswizard.wizard.database.models.ThemeData

/**
 * Only pickerColors and themeColors read the context. Because it is a var, replacing it affects
 * later calls to those two methods.
 */
internal class GWColors(var context: Context) : BaseColors() {
    /**
     * Returns the twelve journal list colors in a fixed order, so a given index always maps to the
     * same color resource.
     */
    override fun pickerColors(): List<Int> {
        var colors = mutableListOf<Int>()
        colors.add(ContextCompat.getColor(context, R.color.journal_list_color_1))
        colors.add(ContextCompat.getColor(context, R.color.journal_list_color_2))
        colors.add(ContextCompat.getColor(context, R.color.journal_list_color_3))
        colors.add(ContextCompat.getColor(context, R.color.journal_list_color_4))
        colors.add(ContextCompat.getColor(context, R.color.journal_list_color_5))
        colors.add(ContextCompat.getColor(context, R.color.journal_list_color_6))
        colors.add(ContextCompat.getColor(context, R.color.journal_list_color_7))
        colors.add(ContextCompat.getColor(context, R.color.journal_list_color_8))
        colors.add(ContextCompat.getColor(context, R.color.journal_list_color_9))
        colors.add(ContextCompat.getColor(context, R.color.journal_list_color_10))
        colors.add(ContextCompat.getColor(context, R.color.journal_list_color_11))
        colors.add(ContextCompat.getColor(context, R.color.journal_list_color_12))
        return colors
    }

    /**
     * Builds six entries, in the order Default, Theme1 to Theme4, then Dark. Each entry pairs a
     * display name, a swatch resolved from a 20-suffixed resource, and the SWTheme value. It never
     * returns null, even though the return type allows it.
     */
    override fun themeColors(): List<ThemeData>? {
        var colors = mutableListOf<ThemeData>()
        colors.add(ThemeData("Default",ContextCompat.getColor(context, R.color.default_theme_color_gw),SWTheme.Default.value))
        colors.add(ThemeData("Green Sea",ContextCompat.getColor(context, R.color.green_sea_color_20),SWTheme.Theme1.value))
        colors.add(ThemeData("Straw",ContextCompat.getColor(context, R.color.straw_color_20),SWTheme.Theme2.value))
        colors.add(ThemeData("Alizarin",ContextCompat.getColor(context, R.color.alizarin_color_20),SWTheme.Theme3.value))
        colors.add(ThemeData("Wet Asphalt",ContextCompat.getColor(context, R.color.wet_asphalt_color_20),SWTheme.Theme4.value))
        colors.add(ThemeData("Dark",ContextCompat.getColor(context, R.color.theme_dark_color),SWTheme.Dark.value))
        return colors
    }

    /**
     * Returns a resource id, not a color. With dark mode off and Theme2 selected, the result is
     * theme2_background_color. With dark mode on, it is gw_background_color whatever theme is
     * selected.
     */
    override fun backgroundColor(): Int {
        val isDarkMode = ThemeManager.isDarkMode()

        return if (isDarkMode) {
            R.color.gw_background_color
        } else {
            val selectedTheme = ThemeManager.selectedTheme()
            // Default, Dark and any other SWTheme fall through to the same id that dark mode uses.
            when (selectedTheme) {
                SWTheme.Theme1 -> R.color.theme1_background_color
                SWTheme.Theme2 -> R.color.theme2_background_color
                SWTheme.Theme3 -> R.color.theme3_background_color
                SWTheme.Theme4 -> R.color.theme4_background_color
                else -> R.color.gw_background_color
            }
        }
    }

    /**
     * Uses the same dark-mode-first order, but maps each numbered theme to its full-strength
     * accent color instead of a background.
     */
    override fun tabBarBackgroundColor(): Int {
        val isDarkMode = ThemeManager.isDarkMode()

        return if (isDarkMode) {
            R.color.gw_bottom_navigation_background_color
        } else {
            val selectedTheme = ThemeManager.selectedTheme()
            when (selectedTheme) {
                SWTheme.Theme1 -> R.color.green_sea_color
                SWTheme.Theme2 -> R.color.straw_color
                SWTheme.Theme3 -> R.color.alizarin_color
                SWTheme.Theme4 -> R.color.wet_asphalt_color
                else -> R.color.gw_bottom_navigation_background_color
            }
        }
    }

    /**
     * Always returns the same drawable, regardless of dark mode or the selected theme.
     */
    override fun tabBarActiveTabColorStatesDrawable(): Int {
        return R.drawable.bottom_navigation_colors_gw
    }

    /**
     * In each numbered theme, the selected day uses the same accent color as the tab bar
     * background.
     */
    override fun daysViewActiveDayColor(): Int {
        val isDarkMode = ThemeManager.isDarkMode()

        return if (isDarkMode) {
            R.color.w_day_picker_selected_item_background_color_gw
        } else {
            val selectedTheme = ThemeManager.selectedTheme()
            when (selectedTheme) {
                SWTheme.Theme1 -> R.color.green_sea_color
                SWTheme.Theme2 -> R.color.straw_color
                SWTheme.Theme3 -> R.color.alizarin_color
                SWTheme.Theme4 -> R.color.wet_asphalt_color
                else -> R.color.w_day_picker_selected_item_background_color_gw
            }
        }
    }

    /**
     * Uses the 10-suffixed variant of each theme color, while themeColors uses the 20-suffixed
     * ones for its swatches.
     */
    override fun cardDetailsColor(): Int {
        val isDarkMode = ThemeManager.isDarkMode()

        return if (isDarkMode) {
            R.color.item_normal_priority_background_color_gw
        } else {
            val selectedTheme = ThemeManager.selectedTheme()
            when (selectedTheme) {
                SWTheme.Theme1 -> R.color.green_sea_color_10
                SWTheme.Theme2 -> R.color.straw_color_10
                SWTheme.Theme3 -> R.color.alizarin_color_10
                SWTheme.Theme4 -> R.color.wet_asphalt_color_10
                else -> R.color.item_normal_priority_background_color_gw
            }
        }
    }
}
