/*
 * Dialog click listener passing the no-argument callback, the dialog and the button index to
 * onConfirmClick.
 */
package com.dorsafen.goalswizard.ui

import android.content.DialogInterface

class ExtensionsKtLambda7(
    val callback: Function0<Unit>,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        onConfirmClick(callback, dialog, which)
    }
}
