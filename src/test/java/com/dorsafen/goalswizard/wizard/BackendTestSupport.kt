package com.dorsafen.goalswizard.wizard

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.dorsafen.goalswizard.AppLauncher
import com.dorsafen.goalswizard.manager.PrefManager
import com.dorsafen.goalswizard.wizard.database.WizardDBInitCallback
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import standin.backend.BackendStandIn

/**
 * Talks to the backend stand-in of the test run (AppLauncher.backend, which points the app at it); each test gets
 * the app's Wizard over a fresh Room database, dropped after it.
 */
abstract class BackendTestSupport {

    val server: BackendStandIn get() = AppLauncher.backend
    lateinit var app: Application

    @Before
    fun makeApp() {
        app = ApplicationProvider.getApplicationContext()
        PrefManager.init(app)
        dropWizard()
        app.deleteDatabase("wizard.db")
        server
        Wizard.initialize(app, Wizard.ApplicationType.GoalsWizard, WizardDBInitCallback, "1.0", 1)
    }

    @After
    fun resetApp() = dropWizard()

    /** The singletons would otherwise outlive their application (a former test's, or this one's). */
    private fun dropWizard() {
        for (holder in listOf(Wizard::class.java, DAL::class.java, SyncManager::class.java)) {
            val field = holder.getDeclaredField("cachedInstance").apply { isAccessible = true }
            (field.get(null) as? Wizard)?.let {
                it.wizardSocket?.disconnect()
                it.wizardDatabase.close()
            }
            field.set(null, null)
        }
    }

    /** Runs Wizard.forceSync() and waits for it to finish. */
    fun syncAndWait(start: () -> kotlin.Unit = { Wizard.instance.forceSync() }) {
        val done = CountDownLatch(1)
        Wizard.instance.syncController.onSyncCompletedListener = { done.countDown() }
        start()
        assertTrue("sync finished", done.await(60, TimeUnit.SECONDS))
        Wizard.instance.syncController.onSyncCompletedListener = null
        shadowOf(Looper.getMainLooper()).idle()
    }
}
