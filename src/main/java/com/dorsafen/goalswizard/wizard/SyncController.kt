package com.dorsafen.goalswizard.wizard

import com.dorsafen.goalswizard.wizard.database.models.Account
import com.dorsafen.goalswizard.wizard.extensions.currentAccount
import java.util.concurrent.Executors

/**
 * Runs a sync (SyncManager.send of the pending operations, then SyncManager.get) on its own thread,
 * one at a time, and tells the screens about it. A sync asked for while one runs follows it once.
 */
class SyncController {

    enum class State {
        Idle,
        Sync
    }

    @Volatile
    var state = State.Idle
        private set

    /** True once a get has succeeded. */
    @Volatile
    var isAllDataLoaded = false
        private set

    /** True while the running (or last) sync was started in the background (a socket push). */
    @Volatile
    var isBackgroundState = false
        private set

    /** Called with the new state; on Idle the Boolean tells whether the sync succeeded. */
    @set:JvmName("assignOnSyncStateListener")
    var onSyncStateListener: ((State, Boolean) -> kotlin.Unit)? = null

    /** Called after every sync. */
    var onSyncCompletedListener: (() -> kotlin.Unit)? = null

    private var onDeactivateAccountListener: (() -> kotlin.Unit)? = null

    private val executor = Executors.newSingleThreadExecutor()

    @Volatile
    private var queued = false

    fun setOnSyncStateListener(listener: (State, Boolean) -> kotlin.Unit) {
        onSyncStateListener = listener
    }

    /** Called when a get finds the account deactivated. */
    fun setOnDeactivateAccountListener(listener: () -> kotlin.Unit) {
        onDeactivateAccountListener = listener
    }

    /** Called by sync when the server's settings mark the account deactivated. */
    fun accountDeactivated() {
        onDeactivateAccountListener?.invoke()
    }

    @Synchronized
    fun sync(background: Boolean) {
        if (queued) return
        queued = true
        executor.execute {
            synchronized(this) { queued = false }
            run(background)
        }
    }

    private fun run(background: Boolean) {
        val account = Account.currentAccount() ?: return
        isBackgroundState = background
        state = State.Sync
        onSyncStateListener?.invoke(State.Sync, false)
        var success = false
        try {
            val manager = SyncManager.instance
            // Only the account's own operations: SyncManager.send keeps sending while any op it
            // was handed is left, and another account's ops are never taken.
            val operations = Wizard.instance.wizardDatabase.networkOperationDao().get().filter { it.accountId == account.objectId }
            val sent = manager.send(operations) == SyncManager.SendDataStatus.Success
            val got = manager.get()
            if (got == SyncManager.GetDataStatus.AccountDeactivated) {
                accountDeactivated()
            }
            success = sent && got == SyncManager.GetDataStatus.Success
            if (got == SyncManager.GetDataStatus.Success) {
                isAllDataLoaded = true
                Wizard.instance.wizardDatabase.invalidationTracker.refreshVersionsAsync()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            state = State.Idle
            onSyncStateListener?.invoke(State.Idle, success)
            onSyncCompletedListener?.invoke()
        }
    }
}
