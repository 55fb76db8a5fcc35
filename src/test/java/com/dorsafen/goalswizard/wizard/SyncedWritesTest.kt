/*
 * Checks that saving, updating or deleting a synced model queues a NetworkOperation. Each
 * operation carries the model's sync type, a method code, the object id, and the current account's
 * objectId. Local-only models should queue nothing. setUp starts an empty data layer with
 * TestWizard and makes an Account current, so each test reads only its own queue through
 * TestWizard.networkOperations.
 */
package com.dorsafen.goalswizard.wizard

import com.dorsafen.goalswizard.wizard.adapters.SyncAdapter
import com.dorsafen.goalswizard.wizard.database.calendarEvent.CalendarEvent
import com.dorsafen.goalswizard.wizard.database.models.Account
import com.dorsafen.goalswizard.wizard.database.models.Chart
import com.dorsafen.goalswizard.wizard.database.models.Goal
import com.dorsafen.goalswizard.wizard.database.models.LimitedOffer
import com.dorsafen.goalswizard.wizard.database.models.QuestionAnswer
import com.dorsafen.goalswizard.wizard.database.models.SWList
import com.dorsafen.goalswizard.wizard.database.models.Task
import com.dorsafen.goalswizard.wizard.database.models.TaskOccurrence
import com.dorsafen.goalswizard.wizard.database.models.Unit
import com.dorsafen.goalswizard.wizard.database.models.UnitType
import com.dorsafen.goalswizard.wizard.extensions.updateAccount
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date

/** Every local write of a synced model queues a NetworkOperation that SyncManager.send sends later. */
@RunWith(RobolectricTestRunner::class)
class SyncedWritesTest {

    private lateinit var account: Account

    @Before
    fun setUp() {
        TestWizard.start()
        // updateAccount makes this account current, and its objectId is what every queued
        // operation must carry.
        account = Account(email = "owner@example.com", sessionToken = "token").also { it.updateAccount() }
    }

    @Test
    fun saveUpdateAndDeleteQueueCreateUpdateAndDeleteForTheCurrentAccount() {
        val task = Task(date = Date()).apply { name = "Call the bank" }
        // The first save inserts the task and gives the id that all three operations must name.
        val id = runBlocking { task.save().await() }
        task.name = "Call the bank again"
        runBlocking {
            task.save().await()
            task.delete().await()
        }

        assertTrue(id > 0)
        // The expected method codes are 2 for the insert, 3 for the second save and 4 for the
        // delete, oldest first.
        assertEquals(
            listOf(
                listOf(SyncAdapter.Type.Task, 2, id, account.objectId),
                listOf(SyncAdapter.Type.Task, 3, id, account.objectId),
                listOf(SyncAdapter.Type.Task, 4, id, account.objectId)
            ),
            TestWizard.networkOperations().map { listOf(it.syncAdapterType, it.syncAdapterMethod, it.modelObjectId, it.accountId) }
        )
    }

    @Test
    fun eachModelIsQueuedUnderItsOwnSyncType() {
        runBlocking {
            // The goal is saved through DAL, and it must still queue like the directly saved
            // models.
            DAL.getInstance().get(Goal::class).save(Goal(name = "Run a marathon")).await()
            QuestionAnswer(type = "vision").save().await()
            Chart().save().await()
            Unit().save().await()
            SWList(name = "Groceries").save().await()
            TaskOccurrence(7).save().await()
        }

        // One type per save, in save order; Chart maps to LifeChart, Unit to Units and
        // QuestionAnswer to Question.
        assertEquals(
            listOf(
                SyncAdapter.Type.Goal, SyncAdapter.Type.Question, SyncAdapter.Type.LifeChart,
                SyncAdapter.Type.Units, SyncAdapter.Type.List, SyncAdapter.Type.TaskOccurrence
            ),
            TestWizard.networkOperations().map { it.syncAdapterType }
        )
    }

    @Test
    fun localOnlyModelsQueueNothing() {
        runBlocking {
            LimitedOffer(attempts = 1).save().await()
            UnitType().save().await()
            CalendarEvent().save().await()
        }

        // These three models save locally but leave the queue empty.
        assertEquals(emptyList<Any>(), TestWizard.networkOperations())
    }
}
