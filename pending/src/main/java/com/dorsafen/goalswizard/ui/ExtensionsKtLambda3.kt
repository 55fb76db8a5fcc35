/*
 * Touch listener that forwards the held EditText, the callback, the touched view and the event to
 * handleEditTextTouch, returning its consumed flag.
 */
package com.dorsafen.goalswizard.ui

import android.view.MotionEvent
import android.view.View
import android.widget.EditText

class ExtensionsKtLambda3(
    val text: EditText,
    val function: Function0<Unit>,
) : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent?): Boolean {
        return handleEditTextTouch(text, function, v, event)
    }
}
