// Stand-in for the app's link to Google's calendar service (Google's calendar API and account authorization are not
// served here): a plain stand-in that is always authorized and remembers the account it was given, so the app's
// own code around it runs to its end. It reaches no server.
package com.dorsafen.goalswizard.wizard

import android.app.Application

class GoogleCalendarManager(@Suppress("UNUSED_PARAMETER") app: Application) {

    /** The Google account the calendar service is used with; null until one is given. */
    var accountName: String? = null
        private set

    /** Gets the calendar service ready, for the given account or the one given before. */
    fun initialize(accountName: String? = null) {
        if (accountName != null) this.accountName = accountName
    }
}
