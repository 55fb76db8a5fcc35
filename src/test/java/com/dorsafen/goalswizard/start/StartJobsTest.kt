/*
 * Checks the program's start under Robolectric: where a fresh install and a signed-in account
 * land, that every bottom tab opens its own screen, the PIN lock on launch and on return from the
 * background, what a forgotten PIN does, and the reminder alarms and notifications set up around
 * start. Every test runs after AppLauncher.emptyDatabase(). Most then sign in and set PrefManager
 * values before AppLauncher.launch(), because those values decide the first screen. Outcomes are
 * read from the navigation destination, toasts, dialogs and the shadows of AlarmManager and
 * NotificationManager.
 */
package com.dorsafen.goalswizard.start

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import com.dorsafen.goalswizard.AppLauncher
import com.dorsafen.goalswizard.ApplicationUtil
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.fragments.PreviewFragment
import com.dorsafen.goalswizard.manager.PrefManager
import com.dorsafen.goalswizard.notification.ReminderReceiver
import com.dorsafen.goalswizard.ui.launcher.SplashActivity
import com.dorsafen.goalswizard.ui.main.MainActivity
import com.dorsafen.goalswizard.ui.main.more.pin.SetPinFragment
import com.dorsafen.goalswizard.wizard.ReminderManager
import com.dorsafen.goalswizard.wizard.database.models.Account
import com.dorsafen.goalswizard.wizard.database.models.Task
import com.dorsafen.goalswizard.wizard.extensions.currentAccount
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
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The program's start (J01, J02, J03, J05), from the launcher activity the manifest declares. */
@RunWith(RobolectricTestRunner::class)
class StartJobsTest {

    /**
     * The application context, used for strings and for the system services whose shadows are
     * checked.
     */
    private val context: Context = AppLauncher.context

    @Before
    fun emptyDatabase() = AppLauncher.emptyDatabase()

    @Test
    fun j01NewInstallShowsTheWalkthrough() {
        // With no sign-in, the start must land on the walkthrough.
        val main = AppLauncher.launch().get()
        assertEquals(R.id.preview_fragment, AppLauncher.destination(main))
        val shown = AppLauncher.shown(main)
        assertTrue(shown is PreviewFragment)
    }

    @Test
    fun j01SignedInAccountOpensToday() {
        AppLauncher.signIn()
        val main = AppLauncher.launch().get()
        assertEquals(R.id.navigation_today, AppLauncher.destination(main))
        assertEquals(android.view.View.VISIBLE, main.binding.navView.visibility)
    }

    @Test
    fun j02EachTabOpensItsScreen() {
        AppLauncher.signIn()
        val main = AppLauncher.launch().get()
        val menu = main.binding.navView.menu
        // Goes over every item of the bottom navigation menu; the check needs each item's id to
        // equal the id of the destination it opens.
        for (i in 0 until menu.size()) {
            val tab = menu.getItem(i).itemId
            main.binding.navView.selectedItemId = tab
            AppLauncher.idle()
            assertEquals(tab, AppLauncher.destination(main))
        }
    }

    @Test
    fun j03PinIsAskedOnReturnAndAWrongOneRefused() {
        AppLauncher.signIn()
        // The PIN is stored before launch, so the first screen must be the PIN entry.
        PrefManager.pinCode = "1234"
        // The system creates the manifest's providers as the process starts; Robolectric only on first use.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java)
        val controller = AppLauncher.launch()
        val main = controller.get()
        assertEquals(R.id.setPinFragment, AppLauncher.destination(main))
        // No button is pressed here: typing the four digits and idling is all it takes before
        // Today must be shown.
        main.findViewById<EditText>(R.id.txt_pin_entry).setText("1234")
        AppLauncher.idle()
        assertEquals(R.id.navigation_today, AppLauncher.destination(main))

        controller.pause().stop()
        // ProcessLifecycleOwner reports the app stopped only after a short delay, so the main
        // looper is advanced 2 seconds of fake time to pass it before the app comes back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        controller.start().resume()
        AppLauncher.idle()
        assertEquals(R.id.setPinFragment, AppLauncher.destination(main))
        main.findViewById<EditText>(R.id.txt_pin_entry).setText("0000")
        AppLauncher.idle()
        // A wrong PIN must show the incorrect toast and leave the user on the PIN screen.
        assertEquals(context.getString(R.string.incorrect), ShadowToast.getTextOfLatestToast())
        assertEquals(R.id.setPinFragment, AppLauncher.destination(main))
    }

    @Test
    fun j03AForgottenPinSignsOutOfTheAccount() {
        AppLauncher.signIn()
        PrefManager.pinCode = "1234"
        val main = AppLauncher.launch().get()
        assertEquals(R.id.setPinFragment, AppLauncher.destination(main))
        (AppLauncher.shown(main) as SetPinFragment).onOptionsItemSelected(RoboMenuItem(R.id.forgot))
        AppLauncher.idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Waits for the activity to finish, since the checks below follow the sign-out and the
        // restart at the splash screen.
        AppLauncher.idleUntil { main.isFinishing }
        assertEquals(null, PrefManager.pinCode)
        assertEquals(null, Account.currentAccount())
        assertEquals(SplashActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
    }

    @Test
    fun j05ATaskReminderIsScheduledAtStart() {
        AppLauncher.signIn()
        // This is tomorrow with the time of day removed: the time is stripped from now, then one
        // day is added.
        val tomorrow = Calendar.getInstance().apply { time = Date().removeTime(); add(Calendar.DATE, 1) }.time
        val task = Task(date = tomorrow).apply {
            name = "Call the bank"
            safeTime = "9:00 AM"
            safeReminderEnabled = true
            safeReminderInterval = 15
        }
        runBlocking { task.save().await() }
        AppLauncher.launch()

        // A 9:00 AM task with a 15 minute reminder interval gives an alarm at 8:45 on the task's
        // day.
        val expected = Calendar.getInstance().apply { time = tomorrow; set(Calendar.HOUR_OF_DAY, 8); set(Calendar.MINUTE, 45) }.timeInMillis
        val alarms = shadowOf(context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        // Polls every 50 ms for up to 5 seconds of wall time, idling between checks, then asserts
        // once more so a timeout fails.
        val deadline = System.currentTimeMillis() + 5000
        while (alarms.scheduledAlarms.none { it.triggerAtMs == expected } && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            AppLauncher.idle()
        }
        assertTrue(alarms.scheduledAlarms.any { it.triggerAtMs == expected })
    }

    @Test
    fun j05TheUseAppReminderOpensTheAppCountingTheVisit() {
        // The reminder intent is built by hand with id 3 and type USE_APP_REMINDER and handed
        // straight to the receiver.
        val intent = Intent(ReminderManager.ACTION_REMINDER)
            .putExtra(ReminderManager.EXTRA_ID, 3)
            .putExtra(ReminderManager.EXTRA_TITLE, ApplicationUtil.string.appName())
            .putExtra(ReminderManager.EXTRA_MESSAGE, "Plan your day")
            .putExtra(ReminderManager.EXTRA_TYPE, "USE_APP_REMINDER")
        ReminderReceiver().onReceive(context, intent)
        val posted = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.single()
        // The notification's content intent is read back through its PendingIntent shadow; it must
        // carry the same id 3 as notifyId.
        val open = shadowOf(posted.contentIntent).savedIntent
        assertEquals(3, open.getIntExtra("notifyId", 0))
    }
}
