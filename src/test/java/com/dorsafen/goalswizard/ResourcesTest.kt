/*
 * Checks that Robolectric loads the app's own manifest and resources: the context reports the
 * app's package name, and app_name resolves to "Goals Wizard".
 */
package com.dorsafen.goalswizard

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test
    fun appResourcesAreLinked() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        assertEquals("com.dorsafen.goalswizard", context.packageName)
        assertEquals("Goals Wizard", context.getString(R.string.app_name))
    }
}
