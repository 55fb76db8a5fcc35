package com.dorsafen.goalswizard.more

import android.os.Looper
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.robolectric.Shadows.shadowOf
import standin.backend.BackendStandIn

/** Runs the backend stand-in on loopback for a test class and points the app at it through its settings. */
abstract class WithBackend {

    companion object {
        lateinit var backend: BackendStandIn

        @BeforeClass
        @JvmStatic
        fun startServer() {
            backend = BackendStandIn.start()
            System.setProperty("goalswizard.serverURL", backend.serverURL)
            System.setProperty("goalswizard.serverSocketURL", backend.socketURL)
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            backend.stop()
            System.clearProperty("goalswizard.serverURL")
            System.clearProperty("goalswizard.serverSocketURL")
        }

        /** Lets the app's network calls (on their own threads) finish, running the main looper meanwhile. */
        fun idleUntil(done: () -> Boolean) {
            val end = System.currentTimeMillis() + 20_000
            while (!done() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
            assertTrue(done())
        }
    }
}
