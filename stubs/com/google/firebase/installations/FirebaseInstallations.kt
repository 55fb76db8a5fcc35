// Stand-in for Firebase Installations (com.google.firebase.installations), which is not served here. Tokens come from
// Firebase's servers, so without them the token task always fails; callers keep the token they had.
package com.google.firebase.installations

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseInstallations private constructor() {

    fun getToken(forceRefresh: Boolean): Task<InstallationTokenResult> =
        Tasks.forException(IllegalStateException("Firebase Installations is not available in this build"))

    companion object {
        private val instance = FirebaseInstallations()

        @JvmStatic
        fun getInstance(): FirebaseInstallations = instance
    }
}

abstract class InstallationTokenResult {
    abstract val token: String
}
