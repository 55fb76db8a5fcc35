package com.dorsafen.goalswizard.more

import android.app.TimePickerDialog
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dorsafen.goalswizard.AppLauncher
import com.dorsafen.goalswizard.AppLauncher.idleUntil
import com.dorsafen.goalswizard.ApplicationUtil
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.manager.PrefManager
import com.dorsafen.goalswizard.ui.main.MainActivity
import com.dorsafen.goalswizard.ui.main.more.MoreFragment
import com.dorsafen.goalswizard.utils.SWTheme
import com.dorsafen.goalswizard.utils.ThemeManager
import com.dorsafen.goalswizard.wizard.DAL
import com.dorsafen.goalswizard.wizard.database.models.Account
import com.dorsafen.goalswizard.wizard.database.models.GoalSettings
import com.dorsafen.goalswizard.wizard.database.models.QuestionAnswer
import com.dorsafen.goalswizard.wizard.extensions.currentAccount
import com.dorsafen.goalswizard.wizard.extensions.signUp
import java.io.File
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The More tab and the screens it opens (J88, J89, J91-J97). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class MoreJobsTest : WithBackend() {

    private val context = AppLauncher.context

    @Before
    fun emptyDatabase() = AppLauncher.emptyDatabase()

    /** Launches signed in and opens the More tab. */
    private fun openMore(): MainActivity {
        val main = AppLauncher.launch().get()
        main.binding.navView.selectedItemId = R.id.navigation_more
        AppLauncher.idle()
        assertTrue(AppLauncher.shown(main) is MoreFragment)
        return main
    }

    private fun MainActivity.tapText(text: String) = Views.tap(window.decorView, text)

    private fun MainActivity.tapText(id: Int) = tapText(context.getString(id))

    private fun MainActivity.tap(id: Int) {
        findViewById<android.view.View>(id).performClick()
        AppLauncher.idle()
    }

    private fun MainActivity.menu(id: Int) {
        AppLauncher.shown(this).onOptionsItemSelected(RoboMenuItem(id))
        AppLauncher.idle()
    }

    private fun latestDialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    private fun dialogMessage(): String =
        latestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString()

    /** An account the server holds, on a paid plan on this device (only tests put an account on a paid plan). */
    private fun signUpOn(plan: Account.Plan, email: String) {
        runBlocking { Account.signUp(email, "secret1", "device-a").await() }
        DAL.getInstance().accountManager.update(Account.currentAccount()!!.apply { this.plan = plan })
    }

    /** The device is online (Robolectric's network has no capabilities by default). */
    private fun online() {
        val manager = context.getSystemService(ConnectivityManager::class.java)
        shadowOf(manager).setNetworkCapabilities(
            manager.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
        )
    }

    /** J88: the More tab lists its sections, shows the plan and opens an entry. */
    @Test
    fun j88MoreTabListsItsEntries() {
        AppLauncher.signIn()
        val main = openMore()
        val root = main.window.decorView
        assertNotNull(Views.withText(root, context.getString(R.string.account_status)))
        assertNotNull(Views.withText(root, context.getString(R.string.free)))
        assertNull(Views.withText(root, context.getString(R.string.premium)))
        assertNotNull(Views.find(root, context.getString(R.string.user_guides)))
        main.tapText(R.string.account_settings)
        assertEquals(R.id.account_settings_fragment, AppLauncher.destination(main))
    }

    /** J89: on the Free plan, Account status opens the upgrade page. */
    @Test
    fun j89AccountStatusOnFreeOpensTheUpgradePage() {
        AppLauncher.signIn()
        online()
        val main = openMore()
        main.tapText(R.string.account_status)
        assertEquals(R.id.account_status_fragment, AppLauncher.destination(main))
    }

    /** J91: app settings: Monday as first day of the week, and the morning routine reminder time. */
    @Test
    fun j91AppSettingsFirstDayAndMorningReminder() {
        AppLauncher.signIn()
        val main = openMore()
        main.tapText(R.string.app_settings)
        assertEquals(R.id.app_settings_fragment, AppLauncher.destination(main))
        main.tap(R.id.first_day_of_the_week_container)
        main.findViewById<RadioButton>(R.id.first_day_week_rb_tree).performClick()
        assertEquals(Calendar.MONDAY, PrefManager.getFirstDayOfTheWeek())
        main.menu(R.id.back)

        main.tap(R.id.notification_container)
        assertEquals(R.id.notificationSettingsFragment, AppLauncher.destination(main))
        main.tap(R.id.morning_routine_container)
        val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
        picker.updateTime(7, 30)
        picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick()
        AppLauncher.idle()
        assertEquals("7:30 AM", main.findViewById<TextView>(R.id.app_settings_morning_routine_timer).text.toString())
    }

    /** Turning daily tips on is for paid plans: on Free the upgrade page opens instead. */
    @Test
    fun j91DailyTipsOnFreeOpenTheUpgradePage() {
        AppLauncher.signIn()
        val main = openMore()
        main.tapText(R.string.app_settings)
        main.tap(R.id.app_settings_daily_tips_switch)
        assertEquals(R.id.account_status_fragment, AppLauncher.destination(main))
        assertFalse(context.getSharedPreferences("app_settings", 0).getBoolean("dailyTips", false))
    }

    /** J92: picking a theme keeps it and the screens take its colours. */
    @Test
    fun j92PickATheme() {
        AppLauncher.signIn()
        val main = openMore()
        main.tapText(R.string.theme)
        assertEquals(R.id.themeFragment, AppLauncher.destination(main))
        main.tapText("Green Sea")
        assertEquals(SWTheme.Theme1, ThemeManager.selectedTheme())
        assertEquals(R.color.theme1_background_color, ApplicationUtil.color.backgroundColor())
    }

    /** J93: on a paid plan, the export request reaches the server with the chosen format and sections. */
    @Test
    fun j93ExportData() {
        signUpOn(Account.Plan.Premium, "exp@mail.example")
        val main = openMore()
        main.tapText(R.string.export_data)
        assertEquals(R.id.exportDataFragment, AppLauncher.destination(main))
        main.tap(R.id.export_format_type)
        main.menu(R.id.export)
        assertTrue(dialogMessage().contains("exp@mail.example"))
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { backend.account("exp@mail.example")!!.exports.isNotEmpty() }
        val export = backend.account("exp@mail.example")!!.exports.single()
        assertEquals("export-excel", export["export"].asString)
        assertTrue(export["parameters"].asString.contains("journal"))
    }

    /** Export is not for the Free plan: the upgrade prompt comes instead. */
    @Test
    fun j93ExportOnFreeShowsTheUpgradePrompt() {
        AppLauncher.signIn()
        val main = openMore()
        main.tapText(R.string.export_data)
        assertEquals(context.getString(R.string.export_data_limit, ApplicationUtil.string.advancedOrPremium()), dialogMessage())
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppLauncher.idle()
        assertEquals(R.id.account_status_fragment, AppLauncher.destination(main))
    }

    /** J94: inviting a friend by email writes the gift email to that address; the server has the invitation, the list a Pending row. */
    @Test
    fun j94InviteAFriend() {
        signUpOn(Account.Plan.Free, "gift@mail.example")
        val main = openMore()
        main.tapText(R.string.free_premium_subscription)
        assertEquals(R.id.friendGiftFragment, AppLauncher.destination(main))
        main.findViewById<android.widget.EditText>(R.id.add_new_contact_et).setText("pal@mail.example")
        main.tap(R.id.btn_action)
        val email = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, email.action)
        assertEquals("pal@mail.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
        idleUntil { backend.account("gift@mail.example")!!.invited == listOf("pal@mail.example") }
        idleUntil { Views.withText(main.findViewById(R.id.add_new_contact_rv), context.getString(R.string.resend)) != null }
    }

    /** Signed in on [plan], More ▸ Advanced success topics ▸ [topic]. */
    private fun advancedTopic(plan: Account.Plan, topic: Int): MainActivity {
        AppLauncher.signIn(plan)
        val main = openMore()
        main.tapText(R.string.advanced_success_topics_inline)
        main.tapText(topic)
        return main
    }

    /** J95: on a paid plan, the advanced topics chain: add a core value, check it, go on to habits. */
    @Test
    fun j95AdvancedTopicsChain() {
        val main = advancedTopic(Account.Plan.Premium, R.string.core_values)
        assertEquals(R.id.priorities_fragment, AppLauncher.destination(main))
        main.tap(R.id.add_core_value)
        assertEquals(R.id.editValueFragment, AppLauncher.destination(main))
        main.findViewById<android.widget.EditText>(R.id.edit_value_et).setText("Honesty")
        main.tap(R.id.change_btn)
        assertEquals(R.id.priorities_fragment, AppLauncher.destination(main))
        idleUntil { runBlocking { GoalSettings.get().await() }.any { it.value == "Honesty" && it.type == "corevalue" } }
        idleUntil { Views.withText(main.window.decorView, "Honesty") != null }
        (Views.withText(main.window.decorView, "Honesty")!!.parent as android.view.View).findViewById<android.view.View>(R.id.checkbox_iv).performClick()
        idleUntil { runBlocking { GoalSettings.get().await() }.single { it.value == "Honesty" }.isChecked }
        main.menu(R.id.next)
        assertEquals(R.id.habits_fragment, AppLauncher.destination(main))
    }

    /** J95: My Dreams lists the questions every account starts with (its first sync brings them) and keeps an answer. */
    @Test
    fun j95MyDreamsKeepsAnAnswerToTheAccountsQuestion() {
        val main = advancedTopic(Account.Plan.Premium, R.string.dreams)
        val list = main.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.dreams_questions_rv)
        idleUntil { list.childCount > 0 && AppLauncher.texts(list.getChildAt(0)).contains("What would I do if I could not fail?") }
        list.getChildAt(0).findViewById<android.widget.EditText>(R.id.tv_answer_1).setText("Open a bakery")
        main.menu(R.id.next)
        idleUntil { runBlocking { QuestionAnswer.get().await() }.any { it.type == "dream" && it.value == "Open a bakery" } }
    }

    /** The advanced topics are not for the Free plan. */
    @Test
    fun j95AdvancedTopicsOnFreeShowTheUpgradePrompt() {
        val main = advancedTopic(Account.Plan.Free, R.string.core_values)
        assertEquals(context.getString(R.string.advanced_section_limit, ApplicationUtil.string.advancedOrPremium()), dialogMessage())
        assertEquals(R.id.navigation_more, AppLauncher.destination(main))
    }

    /** J96: on a paid plan the tip of the day comes from the server; About names the app. */
    @Test
    fun j96DailyTipsAndAbout() {
        signUpOn(Account.Plan.Pro, "tip@mail.example")
        val main = openMore()
        main.tapText(R.string.daily_tips)
        assertEquals(R.id.dailyTipsFragment, AppLauncher.destination(main))
        val tip = main.findViewById<TextView>(R.id.daily_tip_tv)
        idleUntil { tip.text.isNotEmpty() }
        val author = main.findViewById<TextView>(R.id.daily_tip_author_tv).text
        assertTrue(File("stubs/server/tips.txt").readLines().contains("$author|${tip.text}"))
        main.menu(R.id.back)

        main.tapText(context.getString(R.string.about) + " " + context.getString(R.string.goals_app_name))
        assertEquals(R.id.about_fragment, AppLauncher.destination(main))
        assertEquals(ApplicationUtil.string.appName(), main.findViewById<TextView>(R.id.about_app_name_tv).text.toString())
    }

    /** Daily tips are not for the Free plan. */
    @Test
    fun j96DailyTipsOnFreeShowTheUpgradePrompt() {
        AppLauncher.signIn()
        val main = openMore()
        main.tapText(R.string.daily_tips)
        assertEquals(context.getString(R.string.daily_tips_limit, ApplicationUtil.string.advancedOrPremium()), dialogMessage())
        assertEquals(R.id.navigation_more, AppLauncher.destination(main))
    }

    /** J97: "send a question" writes an email with the app version, account and plan. */
    @Test
    fun j97SendAQuestion() {
        AppLauncher.signIn()
        val main = openMore()
        main.tapText(R.string.send_a_question_or_comment)
        val email = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, email.action)
        val body = email.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(body.contains("Account Email: ann@example.com"))
        assertTrue(body.contains("Status: Free"))
    }
}
