// Stand-in for Play Core in-app updates (com.google.android.play.core.appupdate), which is not served here. Update
// information comes from the Play Store, so here the request always fails and no update flow starts.
package com.google.android.play.core.appupdate

import android.app.Activity
import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class AppUpdateManager internal constructor() {

    val appUpdateInfo: Task<AppUpdateInfo>
        get() = Tasks.forException(IllegalStateException("The Play Store is not available in this build"))

    fun startUpdateFlowForResult(info: AppUpdateInfo, updateType: Int, activity: Activity, requestCode: Int): Boolean =
        false
}

class AppUpdateInfo internal constructor(private val availability: Int) {

    fun updateAvailability(): Int = availability

    fun isUpdateTypeAllowed(updateType: Int): Boolean = false
}

object AppUpdateManagerFactory {
    @JvmStatic
    fun create(context: Context): AppUpdateManager = AppUpdateManager()
}
