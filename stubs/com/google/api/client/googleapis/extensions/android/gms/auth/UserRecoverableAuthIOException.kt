// Stand-in for google-api-client-android's UserRecoverableAuthIOException (library not served): the error a Google
// account request gives when the user must act first (grant access, pick an account); intent is the screen that
// asks the user.
package com.google.api.client.googleapis.extensions.android.gms.auth

import android.content.Intent
import java.io.IOException

class UserRecoverableAuthIOException(val intent: Intent?) : IOException()
