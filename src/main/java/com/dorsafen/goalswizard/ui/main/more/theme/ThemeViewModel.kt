package com.dorsafen.goalswizard.ui.main.more.theme

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.dorsafen.goalswizard.ApplicationUtil
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.manager.PrefManager
import com.dorsafen.goalswizard.utils.SWTheme
import com.dorsafen.goalswizard.utils.ThemeManager
import com.dorsafen.goalswizard.utils.ThemeUtils
import com.dorsafen.goalswizard.wizard.database.models.ThemeData

/**
 * The theme screen. The light/dark/automatic setting is PrefManager.theme (an entry of theme_list, applied by
 * ThemeUtils); the colour theme is ThemeManager's selected theme. Picking "Dark" sets dark mode; picking any other
 * theme sets light mode with that colour theme. The setters answer whether what the screen shows changed.
 */
class ThemeViewModel(app: Application) : AndroidViewModel(app) {
    private val themeArray = app.resources.getStringArray(R.array.theme_list)
    private val selectedTheme = MutableLiveData<ThemeData>()

    fun getAllThemes(): List<ThemeData> = ApplicationUtil.color.themeColors() ?: emptyList()

    fun getThemesLiveData(): LiveData<ThemeData> {
        currentTheme()?.let { selectedTheme.value = it }
        return selectedTheme
    }

    private fun currentValue(): Int =
        if (ThemeManager.isDarkMode()) SWTheme.Dark.value else ThemeManager.selectedTheme().value

    private fun currentTheme(): ThemeData? = getAllThemes().firstOrNull { it.value == currentValue() }

    fun isAutoTheme(): Boolean = PrefManager.theme == themeArray[2]

    fun setSelectedTheme(theme: ThemeData): Boolean {
        val before = currentValue()
        if (theme.isDark) {
            PrefManager.theme = themeArray[1]
        } else {
            PrefManager.theme = themeArray[0]
            ThemeManager.setSelectedTheme(SWTheme.fromValue(theme.value))
        }
        ThemeUtils.initTheme(getApplication())
        selectedTheme.value = theme
        return before != theme.value
    }

    fun setIsAutoThemeMode(isOn: Boolean): Boolean {
        val wasDark = ThemeManager.isDarkMode()
        PrefManager.theme = if (isOn) themeArray[2] else if (wasDark) themeArray[1] else themeArray[0]
        ThemeUtils.initTheme(getApplication())
        currentTheme()?.let { selectedTheme.value = it }
        return wasDark != ThemeManager.isDarkMode()
    }
}
