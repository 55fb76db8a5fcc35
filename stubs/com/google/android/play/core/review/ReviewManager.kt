// Stand-in for Play Core in-app review (com.google.android.play.core.review), which is not served here. The review
// sheet belongs to the Play Store, so here the request always fails and nothing is shown.
package com.google.android.play.core.review

import android.app.Activity
import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class ReviewManager internal constructor() {

    fun requestReviewFlow(): Task<ReviewInfo> =
        Tasks.forException(IllegalStateException("The Play Store is not available in this build"))

    fun launchReviewFlow(activity: Activity, reviewInfo: ReviewInfo): Task<Void> =
        Tasks.forException(IllegalStateException("The Play Store is not available in this build"))
}

class ReviewInfo internal constructor()

object ReviewManagerFactory {
    @JvmStatic
    fun create(context: Context): ReviewManager = ReviewManager()
}
