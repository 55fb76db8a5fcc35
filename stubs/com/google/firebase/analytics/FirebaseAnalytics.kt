// Stand-in for Firebase Analytics (com.google.firebase.analytics.FirebaseAnalytics), which is not served here.
// Events only go to the log; nothing leaves the device.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {

    fun logEvent(name: String, params: Bundle?) {
        Log.d(TAG, "event $name ${params ?: ""}")
    }

    fun setUserId(id: String?) {
        Log.d(TAG, "user $id")
    }

    companion object {
        private const val TAG = "FirebaseAnalytics"
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance

        internal fun get(): FirebaseAnalytics = instance
    }
}
