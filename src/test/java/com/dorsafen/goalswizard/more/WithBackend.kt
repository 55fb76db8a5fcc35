package com.dorsafen.goalswizard.more

import org.junit.AfterClass
import org.junit.BeforeClass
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
    }
}
