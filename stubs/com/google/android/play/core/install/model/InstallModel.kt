// Stand-in for the Play Core install model constants (com.google.android.play.core.install.model), which are not
// served here. Same values as the library.
package com.google.android.play.core.install.model

object ActivityResult {
    const val RESULT_IN_APP_UPDATE_FAILED = 1
}

object AppUpdateType {
    const val IMMEDIATE = 1
}

object UpdateAvailability {
    const val UPDATE_AVAILABLE = 2
}
