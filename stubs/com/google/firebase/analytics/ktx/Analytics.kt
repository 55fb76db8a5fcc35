// Stand-in for the Firebase Analytics Kotlin extensions (com.google.firebase.analytics.ktx), which are not served here.
package com.google.firebase.analytics.ktx

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.ktx.Firebase

val Firebase.analytics: FirebaseAnalytics
    get() = FirebaseAnalytics.get()
