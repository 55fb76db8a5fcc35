package com.dorsafen.goalswizard.ui.main.utils

import com.dorsafen.goalswizard.ApplicationUtil

/**
 * Where the app is installed from, for links that invite others to it.
 */
object AppStore {
    val link: String
        get() = "https://play.google.com/store/apps/details?id=" + (ApplicationUtil.appContext?.packageName ?: "")
}
