package com.dorsafen.goalswizard.more

import android.app.Activity
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.dorsafen.goalswizard.AppLauncher
import com.dorsafen.goalswizard.AppLauncher.idleUntil
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.manager.PrefManager
import com.dorsafen.goalswizard.ui.main.MainActivity
import com.dorsafen.goalswizard.ui.web.WebActivity
import com.dorsafen.goalswizard.wizard.database.models.Account
import com.dorsafen.goalswizard.wizard.database.models.Settings
import com.dorsafen.goalswizard.wizard.extensions.currentAccount
import com.dorsafen.goalswizard.wizard.extensions.logout
import com.dorsafen.goalswizard.wizard.extensions.signUp
import com.dorsafen.goalswizard.wizard.toStringFormat
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The setup, log-in and sign-up screens and the account settings (J13-J17, J90), against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class AccountJobsTest : WithBackend() {

    private val context = AppLauncher.context

    @Before
    fun emptyDatabase() = AppLauncher.emptyDatabase()

    private fun MainActivity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    private fun MainActivity.tap(id: Int) {
        findViewById<android.view.View>(id).performClick()
        AppLauncher.idle()
    }

    private fun latestDialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    private fun dialogMessage(): String =
        latestDialog().findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString()

    /** The account stays on the server; this device forgets it. */
    private fun freshInstall() {
        Account.logout()
        AppLauncher.emptyDatabase()
    }

    /** A returning install that is signed out opens on the setup screen. */
    private fun launchSignedOut(): MainActivity {
        PrefManager.firstTimeLaunch = false
        val main = AppLauncher.launch().get()
        assertEquals(R.id.setup_fragment, AppLauncher.destination(main))
        return main
    }

    /** J13: from the walkthrough, Start makes a guest account on the server and goes on to the GW intro, then the quiz. */
    @Test
    fun j13StartAsAGuestFromTheWalkthrough() {
        val main = AppLauncher.launch().get()
        assertEquals(R.id.preview_fragment, AppLauncher.destination(main))
        main.tap(R.id.btn_skip)
        main.tap(R.id.btn_next)
        // The launch's own start of MainActivity is on record too: wait for the newest to be the intro.
        idleUntil { shadowOf(main).peekNextStartedActivityForResult()?.intent?.component?.className == WebActivity::class.java.name }
        val intro = shadowOf(main).nextStartedActivityForResult
        val guest = PrefManager.tempUsername!!
        assertTrue(guest.isNotEmpty())
        assertTrue(backend.account(guest)!!.temp)
        assertEquals(backend.account(guest)!!.id, Account.currentAccount()?.serverId)

        shadowOf(main).receiveResult(intro.intent, Activity.RESULT_OK, null)
        AppLauncher.idle()
        assertEquals(R.id.quiz_start_fragment, AppLauncher.destination(main))
    }

    /** J14: the setup screen leads to log in and to sign up. */
    @Test
    fun j14SetupLeadsToLogInAndSignUp() {
        val main = launchSignedOut()
        main.tap(R.id.setup_login_btn)
        assertEquals(R.id.login_fragment, AppLauncher.destination(main))
        main.onBackPressed()
        AppLauncher.idle()
        main.tap(R.id.sign_up_container)
        assertEquals(R.id.sign_up_fragment, AppLauncher.destination(main))
    }

    /** J15: log in on a fresh install with an account the server holds; the app opens on Today. */
    @Test
    fun j15LogIn() {
        runBlocking { Account.signUp("lea@mail.example", "secret1", "other-device").await() }
        freshInstall()
        val main = launchSignedOut()
        main.tap(R.id.setup_login_btn)
        main.type(R.id.login_email_et, "lea@mail.example")
        main.type(R.id.login_password_et, "secret1")
        main.tap(R.id.btn_login)
        // Once signed in, the app starts its main screen again.
        idleUntil { main.isFinishing }
        assertEquals(backend.account("lea@mail.example")!!.id, Account.currentAccount()?.serverId)
        val again = Robolectric.buildActivity(MainActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        AppLauncher.idle()
        assertEquals(R.id.navigation_today, AppLauncher.destination(again))
    }

    /** A wrong password is refused with the server's message, and no one is signed in; back from Forgot password the message does not come again. */
    @Test
    fun j15AWrongPasswordIsRefused() {
        runBlocking { Account.signUp("ned@mail.example", "secret1", "other-device").await() }
        freshInstall()
        val main = launchSignedOut()
        main.tap(R.id.setup_login_btn)
        main.type(R.id.login_email_et, "ned@mail.example")
        main.type(R.id.login_password_et, "not-it")
        main.tap(R.id.btn_login)
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals("Wrong email or password", dialogMessage())
        assertNull(Account.currentAccount())
        assertEquals(R.id.login_fragment, AppLauncher.destination(main))
        val refused = latestDialog().apply { getButton(AlertDialog.BUTTON_POSITIVE).performClick() }
        main.tap(R.id.forgot_psw_tv)
        main.onBackPressed()
        AppLauncher.idle()
        assertEquals(R.id.login_fragment, AppLauncher.destination(main))
        assertTrue(ShadowDialog.getLatestDialog() === refused && !refused.isShowing)
    }

    /** J16: the forgotten-password screen asks the server for a reset, says it went through and goes back to Log In. */
    @Test
    fun j16ResetAForgottenPassword() {
        runBlocking { Account.signUp("ivy@mail.example", "secret1", "other-device").await() }
        freshInstall()
        val main = launchSignedOut()
        main.tap(R.id.setup_login_btn)
        main.tap(R.id.forgot_psw_tv)
        assertEquals(R.id.forgot_fragment, AppLauncher.destination(main))
        main.type(R.id.forgot_email_et, "ivy@mail.example")
        main.tap(R.id.btn_reset_psw)
        idleUntil { backend.account("ivy@mail.example")!!.passwordResets == 1 && ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals(context.getString(R.string.reset_password_sent), dialogMessage())
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppLauncher.idle()
        assertEquals(R.id.login_fragment, AppLauncher.destination(main))
    }

    /**
     * J17: sign up from the setup screen: confirm, the server holds the account, and the GW onboarding starts; the
     * first sync stores the account's settings row, dated the day the account was made.
     */
    @Test
    fun j17SignUp() {
        val main = launchSignedOut()
        main.tap(R.id.sign_up_container)
        main.type(R.id.sign_up_email_et, "kim@mail.example")
        main.type(R.id.sign_up_password_et, "secret1")
        main.type(R.id.sign_up_re_password_et, "secret1")
        main.tap(R.id.sign_up_btn)
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        var intro = false
        idleUntil {
            intro = intro || generateSequence { shadowOf(main).nextStartedActivityForResult }
                .any { it.intent.component?.className == WebActivity::class.java.name }
            backend.account("kim@mail.example") != null && intro
        }
        assertEquals(backend.account("kim@mail.example")!!.id, Account.currentAccount()?.serverId)
        val today = java.util.Date().toStringFormat("MM/dd/yyyy")
        idleUntil { runBlocking { Settings.get().await() }.singleOrNull()?.userCreatedDate == today }
    }

    /** Sign-up reports the first empty field only, and sends nothing. */
    @Test
    fun j17AnEmptyEmailIsReportedFirst() {
        val main = launchSignedOut()
        main.tap(R.id.sign_up_container)
        main.tap(R.id.sign_up_btn)
        assertEquals(context.getString(R.string.please_enter_valid_email), dialogMessage())
        assertNull(Account.currentAccount())
    }

    /** J90: account settings ▸ email: the new address takes effect on the server. */
    @Test
    fun j90ChangeTheEmail() {
        runBlocking { Account.signUp("old@mail.example", "secret1", "device-a").await() }
        val main = AppLauncher.launch().get()
        main.binding.navView.selectedItemId = R.id.navigation_more
        AppLauncher.idle()
        Views.tap(main.window.decorView, context.getString(R.string.account_settings))
        main.tap(R.id.account_settings_email)
        assertEquals(R.id.changeEmailFragment, AppLauncher.destination(main))
        main.type(R.id.change_email_et, "new@mail.example")
        main.tap(R.id.change_email_btn)
        idleUntil { AppLauncher.destination(main) == R.id.account_settings_fragment }
        assertEquals("new@mail.example", backend.account("new@mail.example")?.email)
        assertNull(backend.account("old@mail.example"))
    }
}
