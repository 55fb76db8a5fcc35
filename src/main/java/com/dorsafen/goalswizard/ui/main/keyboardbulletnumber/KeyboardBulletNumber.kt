package com.dorsafen.goalswizard.ui.main.keyboardbulletnumber

import android.app.Activity
import android.widget.EditText

/**
 * The edit text whose keyboard shows the bar above it (MainActivity's bullet container): notes and answers register
 * it as they gain focus and let it go as they lose it.
 */
object KeyboardBulletNumber {

    private var activity: Activity? = null
    private var editText: EditText? = null

    /** True while a registered edit text has focus; MainActivity then shows the bar over the keyboard. */
    var selectBulletEditText = false

    fun initActivity(activity: Activity) {
        this.activity = activity
    }

    fun initBulletNumber(editText: EditText, hasFocus: Boolean) {
        if (hasFocus) {
            this.editText = editText
            selectBulletEditText = true
        } else if (this.editText == editText) {
            this.editText = null
            selectBulletEditText = false
        }
    }

    /** The same, after the edit text's pending layout (for rows of a list). */
    fun initBulletNumberPost(editText: EditText, hasFocus: Boolean) {
        editText.post { initBulletNumber(editText, hasFocus) }
    }

    /** Keeps the cursor of the edit text in view once the bar is shown. */
    fun refreshEditText(isOpen: Boolean) {
        val editText = editText ?: return
        if (isOpen) editText.post { editText.bringPointIntoView(editText.selectionEnd) }
    }
}
