/*
 * Forwards a nullable Bitmap, with the held fragment, to onBitmapReceived and returns its result
 * unchanged.
 */
package com.dorsafen.goalswizard.ui.main.activities

import android.graphics.Bitmap

class ActivityDetailsFragmentExternalSyntheticLambda104(val fragment: ActivityDetailsFragment) : Function1<Bitmap?, Any?> {

    override fun invoke(bitmap: Bitmap?): Any? {
        return ActivityDetailsFragment.onBitmapReceived(fragment, bitmap)
    }
}
