package com.dorsafen.goalswizard.utils

import android.content.Context

/**
 * Holds the application context for the theme questions asked without one: whether the app shows dark (the
 * light/dark/system setting that [ThemeUtils] keeps) and which colour theme is selected. App creates the instance
 * at start, which also applies the stored light/dark setting.
 */
class ThemeManager private constructor(private val context: Context) {

    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    init {
        ThemeUtils.initTheme(context)
    }

    companion object {
        private const val PREFERENCES_NAME = "theme_manager"
        private const val KEY_SELECTED_THEME = "selectedTheme"
        private var instance: ThemeManager? = null

        fun getInstance(context: Context): ThemeManager =
            instance ?: ThemeManager(context.applicationContext ?: context).also { instance = it }

        /** Light until the instance exists. */
        fun isDarkMode(): Boolean = instance?.let { ThemeUtils.isDarkMode(it.context) } ?: false

        fun selectedTheme(): SWTheme =
            SWTheme.fromValue(instance?.preferences?.getInt(KEY_SELECTED_THEME, SWTheme.Default.value) ?: SWTheme.Default.value)

        fun setSelectedTheme(theme: SWTheme) {
            instance?.preferences?.edit()?.putInt(KEY_SELECTED_THEME, theme.value)?.apply()
        }
    }
}
