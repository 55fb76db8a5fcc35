package com.dorsafen.goalswizard.wizard

import com.dorsafen.goalswizard.wizard.database.WizardDBInitCallback
import com.dorsafen.goalswizard.wizard.database.models.NetworkOperation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment

/**
 * Starts the data layer the way App does (Wizard.initialize with WizardDBInitCallback) on an empty
 * database. Wizard and DAL keep their first instance for the whole process, so the one a former
 * test made is closed and dropped first.
 */
object TestWizard {

    fun start(): Wizard {
        for (holder in listOf(Wizard::class.java, DAL::class.java)) {
            val field = holder.getDeclaredField("cachedInstance").apply { isAccessible = true }
            (field.get(null) as? Wizard)?.wizardDatabase?.close()
            field.set(null, null)
        }
        val app = RuntimeEnvironment.getApplication()
        app.deleteDatabase("wizard.db")
        return Wizard.initialize(app, Wizard.ApplicationType.GoalsWizard, WizardDBInitCallback, "1.0", 1)
    }

    /** The queued network operations, oldest first. */
    fun networkOperations(): List<NetworkOperation> =
        runBlocking(Dispatchers.IO) { Wizard.instance.wizardDatabase.networkOperationDao().get() }
}
