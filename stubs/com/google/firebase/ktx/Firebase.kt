// Stand-in for the Firebase Kotlin extensions entry point (com.google.firebase.ktx.Firebase), which is not served
// here. The stand-ins of Analytics and Remote Config hang their `Firebase.analytics` / `Firebase.remoteConfig` on it.
package com.google.firebase.ktx

object Firebase
