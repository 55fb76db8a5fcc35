package com.dorsafen.goalswizard.ui.main.activities

import android.accounts.AccountManager
import androidx.fragment.app.Fragment
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException

// What ActivityDetailsViewModel does when Google's calendar service cannot be got ready. The request codes are the
// ones ActivityDetailsFragment.onActivityResult reads: 2 the account picker, 3 Google's authorization screen; both
// return the account name to setGoogleAccountName, and a cancelled one turns the calendar sync off.

private const val REQUEST_ACCOUNT_PICKER = 2
private const val REQUEST_AUTHORIZATION = 3

/** The account must authorize the app first: Google's screen for it. */
fun reportAddToCalendarAuthError(fragment: Fragment, exception: UserRecoverableAuthIOException) {
    fragment.startActivityForResult(exception.intent, REQUEST_AUTHORIZATION)
}

/** No account to use yet: the user picks a Google account. */
@Suppress("UNUSED_PARAMETER")
fun reportAddToCalendarError(fragment: Fragment, model: ActivityDetailsViewModel) {
    fragment.startActivityForResult(
        AccountManager.newChooseAccountIntent(null, null, arrayOf("com.google"), null, null, null, null),
        REQUEST_ACCOUNT_PICKER
    )
}

fun reportSetAccountAuthError(fragment: Fragment, exception: UserRecoverableAuthIOException) {
    fragment.startActivityForResult(exception.intent, REQUEST_AUTHORIZATION)
}

/** The chosen account can't be used: the calendar sync goes off. */
@Suppress("UNUSED_PARAMETER")
fun reportSetAccountError(fragment: Fragment, model: ActivityDetailsViewModel) {
    model.setCalendarEnabled(false)
}
