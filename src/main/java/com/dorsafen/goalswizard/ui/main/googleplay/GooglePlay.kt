package com.dorsafen.goalswizard.ui.main.googleplay

import android.app.Activity
import android.view.View
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.android.play.core.review.ReviewManagerFactory

/**
 * The Play Store from the main screen: an immediate in-app update when one is offered, and the in-app review sheet.
 * MainActivity calls [init] first; the other calls do nothing before that.
 */
object GooglePlay {
    /** The request code MainActivity.onActivityResult checks for the update flow (MainActivity.REQUEST_CODE_UPDATE). */
    private const val REQUEST_CODE_UPDATE = 2001

    private var activity: Activity? = null

    fun init(activity: Activity) {
        this.activity = activity
    }

    /** Starts an immediate update when the Play Store offers one; it shows its own screen, so [view] is not needed. */
    fun checkForUpdates(activity: Activity, view: View) {
        val appUpdateManager = AppUpdateManagerFactory.create(activity)
        appUpdateManager.appUpdateInfo.addOnCompleteListener { task ->
            val info = (if (task.isSuccessful) task.result else null) ?: return@addOnCompleteListener
            if (task.isSuccessful && info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
                info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
            ) {
                appUpdateManager.startUpdateFlowForResult(info, AppUpdateType.IMMEDIATE, activity, REQUEST_CODE_UPDATE)
            }
        }
    }

    /** Asks the Play Store for its review sheet; the Play Store decides whether it shows. */
    fun requestRateApp() {
        val activity = activity ?: return
        val reviewManager = ReviewManagerFactory.create(activity)
        reviewManager.requestReviewFlow().addOnCompleteListener { task ->
            val reviewInfo = if (task.isSuccessful) task.result else null
            if (task.isSuccessful && reviewInfo != null) {
                reviewManager.launchReviewFlow(activity, reviewInfo)
            }
        }
    }
}
