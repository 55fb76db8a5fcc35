/*
 * Prepares process-wide services before any screen runs. attachBaseContext sets up preferences and
 * wraps the locale. onCreate migrates stored preferences, initializes Wizard with an application
 * type picked through ApplicationUtil, then starts Freshchat, Firebase and Crashlytics, records
 * timestamps and checks authentication. PrefManager is the shared state read and written across
 * these steps, so it is initialized before anything else.
 */
package com.dorsafen.goalswizard

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import com.freshchat.consumer.sdk.Freshchat
import com.freshchat.consumer.sdk.FreshchatConfig
import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.dorsafen.goalswizard.language.LocaleManager
import com.dorsafen.goalswizard.manager.PrefManager
import com.dorsafen.goalswizard.ui.main.coachmarks.CoachMarkController
import com.dorsafen.goalswizard.utils.PicassoMemoryCacheSize
import com.dorsafen.goalswizard.utils.ThemeManager
import com.dorsafen.goalswizard.wizard.AuthenticationManager
import com.dorsafen.goalswizard.wizard.Wizard
import com.dorsafen.goalswizard.wizard.database.WizardDBInitCallback
import com.dorsafen.goalswizard.wizard.database.models.Account
import com.dorsafen.goalswizard.wizard.extensions.currentAccount
import com.dorsafen.goalswizard.wizard.getVersionCode
import com.dorsafen.goalswizard.wizard.getVersionName

class App : Application() {

    /**
     * PrefManager is initialized here, ahead of onCreate, so it is ready for the locale wrapping
     * and for every later step that reads it.
     */
    override fun attachBaseContext(base: Context) {
        PrefManager.init(base)
        super.attachBaseContext(LocaleManager.wrapContext(base))
    }

    override fun onCreate() {
        super.onCreate()
        SharedPreferencesMigration.initMigration(this)
        PicassoMemoryCacheSize.changePicassoMemoryCacheSize(this)
        try {
            ApplicationUtil.initContext(this)
            // ApplicationUtil.initContext must run first because the type checks below rely on it.
            // SuccessWizard is tested first, then ProductivityWizard, and GoalsWizard is the
            // fallback when neither matches.
            Wizard.initialize(
                this, when {
                    ApplicationUtil.isSuccessWizard() -> Wizard.ApplicationType.SuccessWizard
                    ApplicationUtil.isProductivityWizard() -> Wizard.ApplicationType.ProductivityWizard
                    else -> Wizard.ApplicationType.GoalsWizard
                }, WizardDBInitCallback, getVersionName(), getVersionCode()
            )
        } catch (e: Exception) {
            // A failure in context setup or Wizard initialization is only printed, and startup
            // continues with Freshchat and Firebase.
            e.printStackTrace()
        }
        val freshChatConfig =
            FreshchatConfig(getString(R.string.freshchat_app_id), getString(R.string.freshchat_app_key))

        freshChatConfig.cameraCaptureEnabled = false

        Freshchat.getInstance(applicationContext).init(freshChatConfig)

        FirebaseApp.initializeApp(this)
        FirebaseCrashlytics.getInstance().isCrashlyticsCollectionEnabled = true

        // Zero means unset, so the start time is written once and kept on later launches.
        if (PrefManager.rateStartTime == 0L) {
            PrefManager.rateStartTime = System.currentTimeMillis()
        }

        checkAuthenticationState()

        ThemeManager.getInstance(applicationContext)

        // Same write-once rule applies to the first launch time.
        if (PrefManager.firstOpenTime == 0L) {
            PrefManager.firstOpenTime = System.currentTimeMillis()
        }

        // The current account's last sync time is reset to zero. The flag is then cleared so this
        // happens on a single launch, and with no current account only the flag is cleared.
        if (PrefManager.refreshAllData) {
            Account.currentAccount()?.let {
                it.lastSyncTime = 0L
            }
            PrefManager.refreshAllData = false
        }
    }

    private fun checkAuthenticationState() {
        val authenticationManager = AuthenticationManager()
        // Undefined and Authenticated need no action here, and only Authorized reaches the
        // coach-mark branch.
        when (authenticationManager.authenticationState) {
            AuthenticationManager.AuthenticationState.Undefined, AuthenticationManager.AuthenticationState.Authenticated -> {
            }
            AuthenticationManager.AuthenticationState.Authorized -> {
                CoachMarkController.run {
                }
            }
        }

    }

    /**
     * The locale override is reapplied after every configuration change.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        LocaleManager.overrideLocale(this)
    }
}
