package com.dorsafen.goalswizard.dialogs.standarddialog

/**
 * The answer to a delete confirmation: true for yes, false for no.
 */
interface StandardDialogListener {
    fun delete(isDelete: Boolean)
}
