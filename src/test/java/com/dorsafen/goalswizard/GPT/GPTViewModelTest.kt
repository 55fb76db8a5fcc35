/*
 * Exercises GPTViewModel end to end under Robolectric. Each test signs in on a plan, starts a
 * generation and reads the outcome through the callbacks collected in Results. setUp rebuilds
 * Wizard against a fresh database and points ApiClient at the local standIn server with the key
 * that server accepts; tearDown undoes both. The view model reports on the main thread, so await
 * drives the main looper until one state arrives. Quotas are checked through PrefManager's
 * per-month generation counts and numberOfRemainingGoalPlans, which in these tests leave 5 plans a
 * month for Pro and 15 for Premium.
 */
package com.dorsafen.goalswizard.GPT

import android.app.Application
import android.os.Looper
import androidx.room.RoomDatabase
import androidx.test.core.app.ApplicationProvider
import com.dorsafen.goalswizard.ApplicationUtil
import com.dorsafen.goalswizard.extensions.addMonths
import com.dorsafen.goalswizard.extensions.month
import com.dorsafen.goalswizard.manager.PrefManager
import com.dorsafen.goalswizard.wizard.DAL
import com.dorsafen.goalswizard.wizard.Wizard
import com.dorsafen.goalswizard.wizard.database.models.Account
import com.dorsafen.goalswizard.wizard.database.models.Goal
import com.dorsafen.goalswizard.wizard.extensions.updateAccount
import gpt.ChatCompletionStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Date

/**
 * The goal assistant (J38 SMART goals, J39 action plans) through GPTViewModel, against the chat-completion
 * stand-in on 127.0.0.1 and the real database.
 */
@RunWith(RobolectricTestRunner::class)
class GPTViewModelTest {

    private lateinit var app: Application
    private lateinit var standIn: ChatCompletionStandIn

    @Before
    fun setUp() {
        app = ApplicationProvider.getApplicationContext()
        ApplicationUtil.initContext(app)
        PrefManager.init(app)
        // Each test has a new application and database: drop the previous test's Wizard and DAL.
        listOf(Wizard::class.java, DAL::class.java).forEach { type ->
            type.getDeclaredField("cachedInstance").apply { isAccessible = true }.set(null, null)
        }
        // This runs only after the cachedInstance fields have been nulled, so it works on this
        // test's application rather than reusing the previous test's. The context and PrefManager
        // are set up before it.
        Wizard.initialize(app, Wizard.ApplicationType.GoalsWizard, object : RoomDatabase.Callback() {}, "test", 1)

        // The server refuses keys other than the one it was started with, as the stale-key test
        // shows, so setAuthKey must pass the same "sync-key".
        standIn = ChatCompletionStandIn("sync-key").start()
        // The view model's requests go to this local server through this system property.
        System.setProperty(ApiClient.API_URL_PROPERTY, standIn.url)
        ApiClient.setAuthKey("sync-key")
    }

    @After
    fun tearDown() {
        // Stops the server and clears the property so that no later test reaches a stopped server.
        // Closing the database pairs with the fresh Wizard that the next setUp builds.
        standIn.stop()
        System.clearProperty(ApiClient.API_URL_PROPERTY)
        Wizard.instance.wizardDatabase.close()
    }

    /**
     * Stores a current account on the given plan, and that plan sets the quota numbers the tests
     * assert.
     */
    private fun signIn(plan: Account.Plan) = Account(email = "user@example.com", plan = plan).updateAccount()

    /**
     * smartGoals and plan stay null until their callback fires, so a !! on them also asserts that
     * the callback ran.
     */
    private class Results {
        var states = mutableListOf<GPTResponse>()
        var smartGoals: List<Goal>? = null
        var plan: List<Goal>? = null
    }

    /**
     * Callbacks must be set before a generation starts, or an early report would be lost. Each
     * call returns a new Results.
     */
    private fun GPTViewModel.listen(): Results {
        val results = Results()
        setOnGPTState { results.states.add(it) }
        setOnGPTDataSmartGoalGPTResponse { results.smartGoals = it }
        setOnGPTDataActionPlanGPTResponse { results.plan = it }
        return results
    }

    /** Runs the main looper until the view model has reported a state (its callbacks come on the main thread). */
    private fun Results.await(): Results {
        // Polls for at most 20 seconds. It idles the main looper so posted callbacks run, and
        // sleeps 10 ms so the background request can progress. It then requires exactly one state,
        // so a timeout fails here with a count of 0.
        val end = System.currentTimeMillis() + 20_000
        while (states.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertEquals(1, states.size)
        return this
    }

    /**
     * Counts are keyed by the month's string form, and a month with no entry reads as 0.
     */
    private fun generationsThisMonth() = PrefManager.gptNumberOfGenerationsThisMonth[Date().month().toString()] ?: 0

    @Test
    fun goalIdeaBecomesFiveSmartGoals() {
        signIn(Account.Plan.Pro)
        val viewModel = GPTViewModel(app)
        val results = viewModel.listen()

        viewModel.generateSMARTGoalsUsing("Run 10 km")
        results.await()

        assertEquals(GPTResponse.Success, results.states.single())
        // The prompt sent to the server carries the idea after "goal: ", which shows that the text
        // reached the request.
        assertTrue(standIn.prompts.single().contains("goal: Run 10 km"))
        val goals = results.smartGoals!!
        assertEquals(5, goals.size)
        goals.forEach { goal ->
            assertTrue(goal.name!!.startsWith("Run 10 km by "))
            assertTrue(goal.achieveDate!!.after(Date()))
            assertEquals(10.0, goal.quantitativeTarget, 0.0)
            assertEquals("km", goal.unitString)
        }
        // All five target dates differ, so the options are spread over time rather than being
        // copies.
        assertEquals(5, goals.map { it.achieveDate }.distinct().size)
        // On Pro, one generation uses one of five monthly plans: the count goes to 1 and 5 − 1 = 4
        // remain.
        assertEquals(1, generationsThisMonth())
        assertEquals(4, viewModel.numberOfRemainingGoalPlans())
    }

    @Test
    fun actionPlanIsGeneratedForAGoal() {
        signIn(Account.Plan.Premium)
        val goal = Goal(name = "Learn Spanish")
        // The goal is stored first, and its objectId is later expected in
        // idsOfGoalsWithGPTCreatedPlans.
        runBlocking { goal.save().await() }
        val viewModel = GPTViewModel(app)
        val results = viewModel.listen()

        viewModel.generateGoalPlanForGoal(goal)
        results.await()

        assertEquals(GPTResponse.Success, results.states.single())
        val milestones = results.plan!!
        assertEquals(5, milestones.size)
        milestones.forEach { milestone ->
            assertTrue(milestone.name!!.endsWith(": Learn Spanish"))
            assertNotNull(milestone.note)
            val items = milestone.relatedActivities!!
            // Each milestone carries four one-off items and one recurring item, all named after
            // the goal and all with notes.
            assertEquals(4, items.count { !it.isRecurring })
            assertEquals(1, items.count { it.isRecurring })
            assertTrue(items.all { it.name!!.contains("Learn Spanish") && it.notes != null })
        }
        assertEquals(listOf(goal.objectId), PrefManager.idsOfGoalsWithGPTCreatedPlans)
        // Premium allows 15 plans a month, so after this one 15 − 1 = 14 remain.
        assertEquals(14, viewModel.numberOfRemainingGoalPlans())
    }

    @Test
    fun answersWithoutAReadableListAreNotCharged() {
        signIn(Account.Plan.Pro)
        // A blank idea gets a question back instead of a JSON list.
        val smart = GPTViewModel(app).let { viewModel ->
            viewModel.listen().also { viewModel.generateSMARTGoalsUsing("   ") }.await()
        }
        // A blank idea reports Empty and a blank goal name reports Error. Both still deliver an
        // empty list rather than null.
        assertEquals(GPTResponse.Empty, smart.states.single())
        assertTrue(smart.smartGoals!!.isEmpty())

        val plan = GPTViewModel(app).let { viewModel ->
            viewModel.listen().also { viewModel.generateGoalPlanForGoal(Goal(name = " ")) }.await()
        }
        assertEquals(GPTResponse.Error, plan.states.single())
        assertTrue(plan.plan!!.isEmpty())

        val viewModel = GPTViewModel(app)
        // convertToArray returns null both for a cut-off JSON array and for text with no list in
        // it.
        assertEquals(null, viewModel.convertToArray("""Sure! [{"title": "Run", "target_date": ]"""))
        assertEquals(null, viewModel.convertToArray("No list here"))
        // Neither outcome counts a generation or records a goal id.
        assertEquals(0, generationsThisMonth())
        assertEquals(null, PrefManager.idsOfGoalsWithGPTCreatedPlans)
    }

    @Test
    fun withoutTheSyncKeyTheServiceRefusesAndNothingIsCharged() {
        signIn(Account.Plan.Pro)
        // With a key other than the server's, the service refuses. The view model then reports
        // Failure, delivers an empty list and charges nothing.
        ApiClient.setAuthKey("stale-key")
        val viewModel = GPTViewModel(app)
        val results = viewModel.listen()

        viewModel.generateSMARTGoalsUsing("Save 500 $")
        results.await()

        assertEquals(GPTResponse.Failure, results.states.single())
        assertTrue(results.smartGoals!!.isEmpty())
        assertEquals(0, generationsThisMonth())
    }

    @Test
    fun freePlanHasOneTrial() {
        signIn(Account.Plan.Free)
        val viewModel = GPTViewModel(app)
        // A fresh Free account starts with its one trial unused.
        assertFalse(viewModel.isFreeTrialUsed)

        // The screen marks the trial used when the user accepts it, then asks.
        viewModel.isFreeTrialUsed = true
        val results = viewModel.listen()
        viewModel.generateSMARTGoalsUsing("Read 12 books")
        results.await()
        assertEquals(GPTResponse.Success, results.states.single())

        // A later screen (a new view model) finds the trial used, so it shows the upgrade prompt instead.
        assertTrue(GPTViewModel(app).isFreeTrialUsed)
    }

    @Test
    fun paidPlansAreCountedPerMonth() {
        signIn(Account.Plan.Pro)
        // This is the previous month's key, in the same string form used for the current month's
        // count.
        val lastMonth = Date().addMonths(-1).month().toString()
        PrefManager.gptNumberOfGenerationsThisMonth = mapOf(lastMonth to 5)
        val viewModel = GPTViewModel(app)
        // Last month's count does not use up this month's plans.
        assertEquals(5, viewModel.numberOfRemainingGoalPlans())

        // A SMART goal's first plan is free of charge; a second plan for it counts.
        val smartGoal = Goal(name = "Run 10 km by June").apply { isSMART = true }
        runBlocking { smartGoal.save().await() }
        // Asks twice for the same SMART goal. Each round has new Results, so await sees only that
        // round's state.
        repeat(2) {
            viewModel.listen().also { viewModel.generateGoalPlanForGoal(smartGoal) }.await()
        }
        // The expected map holds only this month at 1: the first plan is free and the second is
        // charged. Last month's entry is gone.
        assertEquals(mapOf(Date().month().toString() to 1), PrefManager.gptNumberOfGenerationsThisMonth)

        // With 5 already used, Pro has 5 − 5 = 0 left. Switching to Premium on the same view model
        // gives 15 − 5 = 10, so the plan is read on each call.
        PrefManager.gptNumberOfGenerationsThisMonth = mapOf(Date().month().toString() to 5)
        assertEquals(0, viewModel.numberOfRemainingGoalPlans())
        signIn(Account.Plan.Premium)
        assertEquals(10, viewModel.numberOfRemainingGoalPlans())
    }
}
