/*
 * Dialog cancel listener that passes the held callback and the possibly null dialog to
 * onDialogCancel.
 */
package com.dorsafen.goalswizard.ui

import android.content.DialogInterface

class ExtensionsKtLambda6(
    val function: Function1<DialogInterface, Unit>,
) : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface?) {
        onDialogCancel(function, dialog)
    }
}
