/*
 * Supplies the colors for a second variant under the same BaseColors contract as GWColors, with
 * its own theme names and color resources. Only the two list methods use the Context, resolving
 * ids into color ints on every call. The other methods return resource ids and check
 * ThemeManager's dark mode before the selected theme, so dark mode wins. Unlike GWColors, this
 * variant keeps the tab bar background fixed and varies the active-tab state drawable with the
 * theme.
 */
package com.dorsafen.goalswizard.colors

import android.content.Context
import androidx.core.content.ContextCompat
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.utils.SWTheme
import com.dorsafen.goalswizard.utils.ThemeManager
import com.dorsafen.goalswizard.wizard.database.models.ThemeData

/**
 * Only pickerColors and themeColors read the context. Replacing this var affects later calls to
 * those two methods only.
 */
internal class PWColors(var context: Context) : BaseColors() {
    /**
     * Returns the same twelve journal list colors in the same order as GWColors, so both variants
     * offer an identical picker palette.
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
     * Builds six entries, in the order Default, Theme1 to Theme4, then Dark, using this variant's
     * names. The SWTheme values match those in GWColors, so Theme1 means Peter River here and
     * Green Sea there. It never returns null.
     */
    override fun themeColors(): List<ThemeData>? {
        var colors = mutableListOf<ThemeData>()
        colors.add(ThemeData("Default",ContextCompat.getColor(context, R.color.default_theme_color_pw),SWTheme.Default.value))
        colors.add(ThemeData("Peter River",ContextCompat.getColor(context, R.color.peter_river_color_20),SWTheme.Theme1.value))
        colors.add(ThemeData("Carrot",ContextCompat.getColor(context, R.color.carrot_color_20),SWTheme.Theme2.value))
        colors.add(ThemeData("Ruby",ContextCompat.getColor(context, R.color.ruby_color_20),SWTheme.Theme3.value))
        colors.add(ThemeData("Midnight Gray",ContextCompat.getColor(context, R.color.midnight_gray_color_20),SWTheme.Theme4.value))
        colors.add(ThemeData("Dark",ContextCompat.getColor(context, R.color.theme_dark_color),SWTheme.Dark.value))
        return colors
    }

    /**
     * Maps themes the same way as GWColors.backgroundColor, sharing the theme1 to theme4
     * background ids. Dark mode and unmatched themes get pw_background_color instead.
     */
    override fun backgroundColor(): Int {
        val isDarkMode = ThemeManager.isDarkMode()

        return if (isDarkMode) {
            R.color.pw_background_color
        } else {
            val selectedTheme = ThemeManager.selectedTheme()
            when (selectedTheme) {
                SWTheme.Theme1 -> R.color.theme1_background_color
                SWTheme.Theme2 -> R.color.theme2_background_color
                SWTheme.Theme3 -> R.color.theme3_background_color
                SWTheme.Theme4 -> R.color.theme4_background_color
                else -> R.color.pw_background_color
            }
        }
    }

    /**
     * Returns a fixed id whatever the dark mode or selected theme; here the drawable below carries
     * the theme instead.
     */
    override fun tabBarBackgroundColor(): Int {
        return R.color.pw_bottom_navigation_background_color
    }

    /**
     * With dark mode off and Theme3 selected, this gives bottom_navigation_colors_theme3_pw. With
     * dark mode on, or with Default or Dark selected, it gives bottom_navigation_colors_pw.
     */
    override fun tabBarActiveTabColorStatesDrawable(): Int {
        val isDarkMode = ThemeManager.isDarkMode()

        return if (isDarkMode) {
            R.drawable.bottom_navigation_colors_pw
        } else {
            val selectedTheme = ThemeManager.selectedTheme()
            when (selectedTheme) {
                SWTheme.Theme1 -> R.drawable.bottom_navigation_colors_theme1_pw
                SWTheme.Theme2 -> R.drawable.bottom_navigation_colors_theme2_pw
                SWTheme.Theme3 -> R.drawable.bottom_navigation_colors_theme3_pw
                SWTheme.Theme4 -> R.drawable.bottom_navigation_colors_theme4_pw
                else -> R.drawable.bottom_navigation_colors_pw
            }
        }
    }

    /**
     * Highlights the selected day with each numbered theme's full-strength color. Otherwise it
     * falls back to this variant's own selected-day id.
     */
    override fun daysViewActiveDayColor(): Int {
        val isDarkMode = ThemeManager.isDarkMode()

        return if (isDarkMode) {
            R.color.w_day_picker_selected_item_background_color_pw
        } else {
            val selectedTheme = ThemeManager.selectedTheme()
            when (selectedTheme) {
                SWTheme.Theme1 -> R.color.peter_river_color
                SWTheme.Theme2 -> R.color.carrot_color
                SWTheme.Theme3 -> R.color.ruby_color
                SWTheme.Theme4 -> R.color.midnight_gray_color
                else -> R.color.w_day_picker_selected_item_background_color_pw
            }
        }
    }

    /**
     * Returns each theme's 10-suffixed color, unlike the 20-suffixed swatches in themeColors. Dark
     * mode and unmatched themes use the normal-priority item background id.
     */
    override fun cardDetailsColor(): Int {
        val isDarkMode = ThemeManager.isDarkMode()

        return if (isDarkMode) {
            R.color.item_normal_priority_background_color_pw
        } else {
            val selectedTheme = ThemeManager.selectedTheme()
            when (selectedTheme) {
                SWTheme.Theme1 -> R.color.peter_river_color_10
                SWTheme.Theme2 -> R.color.carrot_color_10
                SWTheme.Theme3 -> R.color.ruby_color_10
                SWTheme.Theme4 -> R.color.midnight_gray_color_10
                else -> R.color.item_normal_priority_background_color_pw
            }
        }
    }
}
