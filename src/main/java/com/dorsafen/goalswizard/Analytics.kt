package com.dorsafen.goalswizard

import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.singular.sdk.Singular

/** The start's own analytics events: the login and sign-up screens shown, onboarding begun and completed. */
private fun startEvent(name: String) {
    Firebase.analytics.logEvent(name, null)
    Singular.event(name)
}

fun loginImpressionAnalytics() = startEvent("login_impression")

fun signUpImpressionAnalytics() = startEvent("sign_up_impression")

fun onBoardingBeginAnalytics() = startEvent("onboarding_begin")

fun onboardingCompletedAnalytics() = startEvent("onboarding_completed")
