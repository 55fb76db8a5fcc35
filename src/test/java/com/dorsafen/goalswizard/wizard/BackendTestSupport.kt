package com.dorsafen.goalswizard.wizard

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.dorsafen.goalswizard.manager.PrefManager
import com.dorsafen.goalswizard.wizard.database.WizardDBInitCallback
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import standin.backend.BackendStandIn

/**
 * Starts the backend stand-in on loopback, points the app at it through its settings and makes the
 * app's Wizard over a fresh Room database; undone after each test.
 */
abstract class BackendTestSupport {

    lateinit var server: BackendStandIn
    lateinit var app: Application

    @Before
    fun startBackend() {
        server = BackendStandIn.start()
        System.setProperty("goalswizard.serverURL", server.serverURL)
        System.setProperty("goalswizard.serverSocketURL", server.socketURL)
        app = ApplicationProvider.getApplicationContext()
        PrefManager.init(app)
        Wizard.initialize(app, Wizard.ApplicationType.GoalsWizard, WizardDBInitCallback, "1.0", 1)
    }

    @After
    fun stopBackend() {
        Wizard.instance.wizardSocket?.disconnect()
        Wizard.instance.wizardDatabase.close()
        // The singletons would otherwise outlive this test's application.
        for (holder in listOf(Wizard::class.java, DAL::class.java, SyncManager::class.java)) {
            holder.getDeclaredField("cachedInstance").apply { isAccessible = true }.set(null, null)
        }
        server.stop()
        System.clearProperty("goalswizard.serverURL")
        System.clearProperty("goalswizard.serverSocketURL")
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
