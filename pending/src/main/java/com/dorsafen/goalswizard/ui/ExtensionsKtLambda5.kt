/*
 * Dialog click listener that hands the held callback, the possibly null dialog and the button
 * index to onNegativeClick.
 */
package com.dorsafen.goalswizard.ui

import android.content.DialogInterface

class ExtensionsKtLambda5(
    val function: Function1<DialogInterface, Unit>,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        onNegativeClick(function, dialog, which)
    }
}
