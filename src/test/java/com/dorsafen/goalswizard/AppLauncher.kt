package com.dorsafen.goalswizard

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import androidx.test.core.app.ApplicationProvider
import com.dorsafen.goalswizard.ui.main.MainActivity
import com.dorsafen.goalswizard.wizard.DAL
import com.dorsafen.goalswizard.wizard.Wizard
import com.dorsafen.goalswizard.wizard.database.WizardDBInitCallback
import com.dorsafen.goalswizard.wizard.database.models.Account
import com.dorsafen.goalswizard.wizard.extensions.login
import com.dorsafen.goalswizard.wizard.network.result
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import standin.backend.BackendStandIn

/** Starts the app in a test as a user does: an empty database, then the launcher's intent followed to MainActivity. */
object AppLauncher {

    val context: Context get() = ApplicationProvider.getApplicationContext()

    private val standIn: BackendStandIn by lazy { BackendStandIn.start() }

    /**
     * The backend stand-in of the test run, on loopback; the app finds it through its system properties, set on each
     * use, as a test in another graphics mode runs in another Robolectric sandbox, with its own AppLauncher and backend.
     */
    val backend: BackendStandIn
        get() = standIn.also {
            System.setProperty("goalswizard.serverURL", it.serverURL)
            System.setProperty("goalswizard.serverSocketURL", it.socketURL)
        }

    /** Wizard keeps its first instance for the process: each test starts it again on an empty database, as App does. */
    fun emptyDatabase() {
        for (holder in listOf(Wizard::class.java, DAL::class.java)) {
            val field = holder.getDeclaredField("cachedInstance").apply { isAccessible = true }
            val old = field.get(null) as? Wizard
            // A sync the last test started finishes first, or it would write into the new database.
            old?.syncController?.let { sync ->
                val executor = sync.javaClass.getDeclaredField("executor").apply { isAccessible = true }.get(sync)
                (executor as java.util.concurrent.ExecutorService).submit {}.get(20, java.util.concurrent.TimeUnit.SECONDS)
            }
            old?.wizardDatabase?.close()
            field.set(null, null)
        }
        context.deleteDatabase("wizard.db")
        backend
        Wizard.initialize(ApplicationProvider.getApplicationContext(), Wizard.ApplicationType.GoalsWizard, WizardDBInitCallback, "1.0", 1)
        MainActivity.calendarPageIsOpen = false
        // The completion sound, as the media player finds it on a device.
        val sound = "android.resource://${context.packageName}/${R.raw.nice_complete}"
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound), ShadowMediaPlayer.MediaInfo())
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets the app's work on its own threads (database, network) finish, running the main looper meanwhile; 20 s at most. */
    fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(20)
        }
        assertTrue(done())
    }

    /** Launches the app as the launcher does (or one of its shortcuts' [action]) and follows the activities it starts to MainActivity. */
    fun launch(action: String? = null): ActivityController<MainActivity> {
        var intent: Intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        if (action != null) intent = Intent(action).setComponent(intent.component)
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

    fun destination(activity: MainActivity): Int? =
        Navigation.findNavController(activity, R.id.nav_host_fragment).currentDestination?.id

    /** The fragment the navigation host shows now. */
    fun shown(activity: MainActivity): Fragment =
        activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.primaryNavigationFragment!!

    /**
     * A new account, made on the stand-in as if signed up on another device, on the given plan (only tests put an
     * account on a paid plan); the app logs in to it as the log-in screen does and its first sync ends.
     */
    fun signIn(plan: Account.Plan = Account.Plan.Free) {
        // Each test's account is a new one: an earlier test's gives up the address.
        backend.account("ann@example.com")?.let { it.email = "former${it.id}@example.com" }
        val body = JSONObject().put("email", "ann@example.com").put("password", "secret1").toString()
        Wizard.instance.wizardNetwork.accountService.signUp(body).result()
        backend.account("ann@example.com")!!.plan = plan.name
        runBlocking { Account.login("ann@example.com", "secret1", null).await() }
        Wizard.instance.forceSync()
        idleUntil { Wizard.instance.syncController.isAllDataLoaded }
    }

    /** The activity recreated (a rotation) with a dialog of [type] open: the copy left has none of its opener's data and closes, and [screen] shows. */
    fun recreateClosesThe(type: Class<*>, controller: ActivityController<MainActivity>, screen: Int) {
        assertEquals(1, controller.get().supportFragmentManager.fragments.count(type::isInstance))
        controller.recreate()
        idle()
        assertEquals(0, controller.get().supportFragmentManager.fragments.count(type::isInstance))
        assertEquals(screen, destination(controller.get()))
    }

    /** Every text a view and its children show, in order. */
    fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
