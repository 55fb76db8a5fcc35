package com.dorsafen.goalswizard

import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.dorsafen.goalswizard.wizard.database.models.Account

/** Names the signed-in user to analytics (by e-mail). Waits in pending/ for the Account model. */
fun analyticsSetUser(account: Account) {
    Firebase.analytics.setUserId(account.email)
}
