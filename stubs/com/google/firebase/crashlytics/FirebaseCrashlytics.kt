// Stand-in for Firebase Crashlytics (com.google.firebase.crashlytics.FirebaseCrashlytics), which is not served here.
// It keeps the collection switch and reports nothing.
package com.google.firebase.crashlytics

class FirebaseCrashlytics private constructor() {

    var isCrashlyticsCollectionEnabled: Boolean = false

    companion object {
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
