package com.dorsafen.goalswizard.wizard

/** What the screens hear from sync: for now, that the server reports the account deactivated. */
class SyncController {

    private var onDeactivateAccountListener: (() -> kotlin.Unit)? = null

    fun setOnDeactivateAccountListener(listener: () -> kotlin.Unit) {
        onDeactivateAccountListener = listener
    }

    /** Called by sync when the server's settings mark the account deactivated. */
    fun accountDeactivated() {
        onDeactivateAccountListener?.invoke()
    }
}
