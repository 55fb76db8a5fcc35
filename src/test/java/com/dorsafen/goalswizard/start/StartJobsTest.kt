package com.dorsafen.goalswizard.start

import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import androidx.navigation.Navigation
import androidx.test.core.app.ApplicationProvider
import com.dorsafen.goalswizard.ApplicationUtil
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.fragments.PreviewFragment
import com.dorsafen.goalswizard.manager.PrefManager
import com.dorsafen.goalswizard.notification.ReminderReceiver
import com.dorsafen.goalswizard.ui.main.MainActivity
import com.dorsafen.goalswizard.wizard.DAL
import com.dorsafen.goalswizard.wizard.ReminderManager
import com.dorsafen.goalswizard.wizard.Wizard
import com.dorsafen.goalswizard.wizard.database.WizardDBInitCallback
import com.dorsafen.goalswizard.wizard.database.models.Account
import com.dorsafen.goalswizard.wizard.database.models.Task
import com.dorsafen.goalswizard.wizard.removeTime
import java.time.Duration
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/** The program's start (J01, J02, J03, J05), from the launcher activity the manifest declares. */
@RunWith(RobolectricTestRunner::class)
class StartJobsTest {

    private val context: Context = ApplicationProvider.getApplicationContext()

    /** Wizard keeps its first instance for the process: each test starts it again on an empty database, as App does. */
    @Before
    fun emptyDatabase() {
        for (holder in listOf(Wizard::class.java, DAL::class.java)) {
            val field = holder.getDeclaredField("cachedInstance").apply { isAccessible = true }
            (field.get(null) as? Wizard)?.wizardDatabase?.close()
            field.set(null, null)
        }
        context.deleteDatabase("wizard.db")
        Wizard.initialize(
            ApplicationProvider.getApplicationContext(), Wizard.ApplicationType.GoalsWizard, WizardDBInitCallback, "1.0", 1
        )
        MainActivity.calendarPageIsOpen = false
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Launches the app as the launcher does and follows the activities it starts to MainActivity. */
    private fun launch(): ActivityController<MainActivity> {
        var intent: Intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        while (true) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            if (type == MainActivity::class.java) {
                return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { idle() }
            }
            val controller = Robolectric.buildActivity(type, intent).setup()
            idle()
            intent = shadowOf(controller.get()).nextStartedActivity!!
            // A finished activity goes away, as the system would take it down.
            if (controller.get().isFinishing) controller.pause().stop().destroy()
        }
    }

    private fun destination(activity: MainActivity): Int? =
        Navigation.findNavController(activity, R.id.nav_host_fragment).currentDestination?.id

    private fun signIn() = DAL.getInstance().accountManager.update(Account(email = "ann@example.com", sessionToken = "session"))

    @Test
    fun j01NewInstallShowsTheWalkthrough() {
        val main = launch().get()
        assertEquals(R.id.preview_fragment, destination(main))
        val shown = main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.primaryNavigationFragment
        assertTrue(shown is PreviewFragment)
    }

    @Test
    fun j01SignedInAccountOpensToday() {
        signIn()
        val main = launch().get()
        assertEquals(R.id.navigation_today, destination(main))
        assertEquals(android.view.View.VISIBLE, main.binding.navView.visibility)
    }

    @Test
    fun j02EachTabOpensItsScreen() {
        signIn()
        val main = launch().get()
        val menu = main.binding.navView.menu
        for (i in 0 until menu.size()) {
            val tab = menu.getItem(i).itemId
            main.binding.navView.selectedItemId = tab
            idle()
            assertEquals(tab, destination(main))
        }
    }

    @Test
    fun j03PinIsAskedOnReturnAndAWrongOneRefused() {
        signIn()
        PrefManager.pinCode = "1234"
        // The system creates the manifest's providers as the process starts; Robolectric only on first use.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java)
        val controller = launch()
        val main = controller.get()
        assertEquals(R.id.setPinFragment, destination(main))
        main.findViewById<EditText>(R.id.txt_pin_entry).setText("1234")
        idle()
        assertEquals(R.id.navigation_today, destination(main))

        controller.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        controller.start().resume()
        idle()
        assertEquals(R.id.setPinFragment, destination(main))
        main.findViewById<EditText>(R.id.txt_pin_entry).setText("0000")
        idle()
        assertEquals(context.getString(R.string.incorrect), ShadowToast.getTextOfLatestToast())
        assertEquals(R.id.setPinFragment, destination(main))
    }

    @Test
    fun j05ATaskReminderIsScheduledAtStart() {
        signIn()
        val tomorrow = Calendar.getInstance().apply { time = Date().removeTime(); add(Calendar.DATE, 1) }.time
        val task = Task(date = tomorrow).apply {
            name = "Call the bank"
            safeTime = "9:00 AM"
            safeReminderEnabled = true
            safeReminderInterval = 15
        }
        runBlocking { task.save().await() }
        launch()

        val expected = Calendar.getInstance().apply { time = tomorrow; set(Calendar.HOUR_OF_DAY, 8); set(Calendar.MINUTE, 45) }.timeInMillis
        val alarms = shadowOf(context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        val deadline = System.currentTimeMillis() + 5000
        while (alarms.scheduledAlarms.none { it.triggerAtMs == expected } && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            idle()
        }
        assertTrue(alarms.scheduledAlarms.any { it.triggerAtMs == expected })
    }

    @Test
    fun j05TheUseAppReminderOpensTheAppCountingTheVisit() {
        val intent = Intent(ReminderManager.ACTION_REMINDER)
            .putExtra(ReminderManager.EXTRA_ID, 3)
            .putExtra(ReminderManager.EXTRA_TITLE, ApplicationUtil.string.appName())
            .putExtra(ReminderManager.EXTRA_MESSAGE, "Plan your day")
            .putExtra(ReminderManager.EXTRA_TYPE, "USE_APP_REMINDER")
        ReminderReceiver().onReceive(context, intent)
        val posted = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.single()
        val open = shadowOf(posted.contentIntent).savedIntent
        assertEquals(3, open.getIntExtra("notifyId", 0))
    }
}
