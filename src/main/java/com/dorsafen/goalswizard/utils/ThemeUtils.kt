/*
 * Maps a theme preference stored in PrefManager.theme onto AppCompat's default night mode. The
 * preference holds one of the strings in R.array.theme_list: entry 0 forces night mode off, entry
 * 1 forces it on, and any other value follows the night bit of the current configuration.
 * initTheme fills in a default and applies the stored value, isDarkMode reports the resulting look
 * without changing anything, and setTheme moves the preference one step along a cycle. Every check
 * compares strings by equality, so the order of the array must stay fixed.
 */
package com.dorsafen.goalswizard.utils

import android.content.Context
import android.content.res.Configuration
import android.os.Build

import androidx.appcompat.app.AppCompatDelegate

import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.manager.PrefManager

object ThemeUtils {
    fun initTheme(context: Context) {
        val themeArray = context.resources.getStringArray(R.array.theme_list)
        // An unset or empty preference defaults to entry 2 on API 29 and above, and to entry 0 on
        // older releases.
        if (PrefManager.theme.isNullOrEmpty())
            PrefManager.theme = if (Build.VERSION.SDK_INT >= 29) themeArray[2] else themeArray[0]
        if (PrefManager.theme == themeArray[0]) {
            AppCompatDelegate.setDefaultNightMode(
                AppCompatDelegate.MODE_NIGHT_NO
            )
        } else if (PrefManager.theme == themeArray[1]) {
            AppCompatDelegate.setDefaultNightMode(
                AppCompatDelegate.MODE_NIGHT_YES
            )
        } else {
            // Entry 2, or any value that matches neither entry 0 nor entry 1, pins night mode to
            // what the configuration currently reports, and an undefined night bit counts as off.
            val currentNightMode =
                context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK

            when (currentNightMode) {
                Configuration.UI_MODE_NIGHT_NO -> AppCompatDelegate.setDefaultNightMode(
                    AppCompatDelegate.MODE_NIGHT_NO
                )
                Configuration.UI_MODE_NIGHT_YES -> AppCompatDelegate.setDefaultNightMode(
                    AppCompatDelegate.MODE_NIGHT_YES
                )
                else -> AppCompatDelegate.setDefaultNightMode(
                    AppCompatDelegate.MODE_NIGHT_NO
                )
            }
        }
    }

    fun isDarkMode(context: Context): Boolean {
        val themeArray = context.resources.getStringArray(R.array.theme_list)
        // Uses the same mapping as initTheme, so it returns false for entry 0 and for an undefined
        // night bit.
        if (PrefManager.theme != themeArray[0]) {
            return if (PrefManager.theme == themeArray[1])
                true
            else {
                val currentNightMode =
                    context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK

                return when (currentNightMode) {
                    Configuration.UI_MODE_NIGHT_NO -> false
                    Configuration.UI_MODE_NIGHT_YES -> true
                    else -> false
                }
            }
        }
        return false
    }

    fun setTheme(context: Context): Boolean {
        // Stays true only when the step flips the dark or light look, judged from the current
        // configuration. For example, going from entry 1 to entry 2 while the configuration is
        // dark keeps the look and returns false.
        var isSystem = true
        val themeArray = context.resources.getStringArray(R.array.theme_list)
        // The cycle runs 0 → 1 → 2 → 0 on API 29 and above, and 0 → 1 → 0 below it. Any other
        // stored value falls into the last branch and resets to entry 0.
        if (PrefManager.theme == themeArray[0]) {
            PrefManager.theme = themeArray[1]
            AppCompatDelegate.setDefaultNightMode(
                AppCompatDelegate.MODE_NIGHT_YES
            )
        } else if (PrefManager.theme == themeArray[1]) {
            when {
                Build.VERSION.SDK_INT >= 29 -> {
                    PrefManager.theme = themeArray[2]
                    AppCompatDelegate.setDefaultNightMode(
                        AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
                    )
                    val currentNightMode =
                        context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK

                    when (currentNightMode) {
                        Configuration.UI_MODE_NIGHT_NO -> {
                        }
                        Configuration.UI_MODE_NIGHT_YES -> isSystem = false
                        else -> {
                        }
                    }
                }
                else -> {
                    PrefManager.theme = themeArray[0]
                    AppCompatDelegate.setDefaultNightMode(
                        AppCompatDelegate.MODE_NIGHT_NO
                    )
                }
            }
        } else {
            PrefManager.theme = themeArray[0]

            AppCompatDelegate.setDefaultNightMode(
                AppCompatDelegate.MODE_NIGHT_NO
            )

            val currentNightMode =
                context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
            when (currentNightMode) {
                Configuration.UI_MODE_NIGHT_NO -> isSystem = false
                Configuration.UI_MODE_NIGHT_YES -> {
                }
                else -> isSystem = false
            }
        }
        return isSystem
    }
}
