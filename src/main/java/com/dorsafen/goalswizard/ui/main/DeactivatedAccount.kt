package com.dorsafen.goalswizard.ui.main

import android.app.Activity
import android.content.Intent
import com.dorsafen.goalswizard.ui.launcher.SplashActivity
import com.dorsafen.goalswizard.wizard.DAL
import com.dorsafen.goalswizard.wizard.Wizard
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The way out of a deactivated account: its local data goes, and the app starts over without an account.
 */
suspend fun confirmDeactivatedAccount(activity: Activity) {
    withContext(Dispatchers.IO) { Wizard.getInstance().wizardDatabase.clearAllTables() }
    DAL.getInstance().accountManager.reload()
    activity.startActivity(Intent(activity, SplashActivity::class.java))
    activity.finishAffinity()
}
