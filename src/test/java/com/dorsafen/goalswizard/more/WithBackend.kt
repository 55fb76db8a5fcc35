package com.dorsafen.goalswizard.more

import com.dorsafen.goalswizard.AppLauncher
import standin.backend.BackendStandIn

/** A test class that talks to the backend stand-in: the one of the test run (AppLauncher.backend). */
abstract class WithBackend {

    companion object {
        val backend: BackendStandIn get() = AppLauncher.backend
    }
}
