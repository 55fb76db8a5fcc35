package com.dorsafen.goalswizard.more

import com.dorsafen.goalswizard.AppLauncher
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.ui.main.more.MoreFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The More tab and the screens it opens (J88, J91-J97). */
@RunWith(RobolectricTestRunner::class)
class MoreJobsTest {

    private val context = AppLauncher.context

    @Before
    fun emptyDatabase() = AppLauncher.emptyDatabase()

    /** J88: the More tab lists its sections, shows the plan and opens an entry. */
    @Test
    fun j88MoreTabListsItsEntries() {
        AppLauncher.signIn()
        val main = AppLauncher.launch().get()
        main.binding.navView.selectedItemId = R.id.navigation_more
        AppLauncher.idle()
        assertTrue(AppLauncher.shown(main) is MoreFragment)
        val root = main.window.decorView
        assertNotNull(Views.withText(root, context.getString(R.string.account_status)))
        assertNotNull(Views.withText(root, context.getString(R.string.free)))
        Views.tap(root, context.getString(R.string.account_settings))
        assertEquals(R.id.account_settings_fragment, AppLauncher.destination(main))
    }
}
