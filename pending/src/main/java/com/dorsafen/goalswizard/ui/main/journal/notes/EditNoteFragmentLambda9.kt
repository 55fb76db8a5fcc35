/*
 * Passes a Bitmap, which may be null, to the fragment's onBitmapLoaded and returns its result.
 */
package com.dorsafen.goalswizard.ui.main.journal.notes

import android.graphics.Bitmap

class EditNoteFragmentLambda9(private val fragment: EditNoteFragment): (Bitmap?) -> Any? {
    override fun invoke(p1: Bitmap?) = fragment.onBitmapLoaded(p1)
}
