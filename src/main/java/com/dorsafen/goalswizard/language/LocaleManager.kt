package com.dorsafen.goalswizard.language

import android.content.Context
import android.content.res.Configuration
import com.dorsafen.goalswizard.manager.PrefManager
import java.util.Locale

/**
 * The app's language: the one picked in App settings (PrefManager.language: "en", "es", "pt", "de", "fr"), or the
 * device's while none is picked.
 */
object LocaleManager {

    private fun locale(): Locale = PrefManager.language?.takeIf { it.isNotEmpty() }?.let { Locale(it) } ?: Locale.getDefault()

    /** The context the app starts with, its configuration in the picked language. */
    fun wrapContext(context: Context): Context {
        val locale = locale()
        Locale.setDefault(locale)
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(locale)
        return context.createConfigurationContext(configuration)
    }

    /** Puts the picked language back after a configuration change. */
    @Suppress("DEPRECATION")
    fun overrideLocale(context: Context) {
        val locale = locale()
        Locale.setDefault(locale)
        val resources = context.resources
        val configuration = Configuration(resources.configuration)
        configuration.setLocale(locale)
        resources.updateConfiguration(configuration, resources.displayMetrics)
    }

    /** Saves the language; it applies from the app's next start. */
    fun setAppLanguage(context: Context, language: String) {
        PrefManager.language = language
        overrideLocale(context.applicationContext)
    }
}
