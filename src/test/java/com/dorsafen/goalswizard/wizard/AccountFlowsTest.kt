/*
 * Exercises account flows against the backend set up by BackendTestSupport. Each test creates
 * accounts with Account.signUp or the sign-up view model. It then checks both sides: the app's
 * current account, view model LiveData errors and PrefManager, and the server's record read
 * through server.account. Most tests run inside runBlocking so each await() finishes before the
 * next step. Refusals are caught as WizardException, and their numeric code is checked: 401 for a
 * wrong password, 400 for a malformed email.
 */
package com.dorsafen.goalswizard.wizard

import androidx.fragment.app.Fragment
import com.dorsafen.goalswizard.AppLauncher.idleUntil
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.manager.PrefManager
import com.dorsafen.goalswizard.ui.main.more.accountsettings.changeemail.ChangeEmailViewModel
import com.dorsafen.goalswizard.ui.main.more.gift.FriendsGiftViewModel
import com.dorsafen.goalswizard.ui.main.setup.login.LoginViewModel
import com.dorsafen.goalswizard.ui.main.setup.login.forgotpassword.ForgotPasswordViewModel
import com.dorsafen.goalswizard.ui.main.setup.signup.SignUpViewModel
import com.dorsafen.goalswizard.wizard.database.models.Account
import com.dorsafen.goalswizard.wizard.extensions.changePassword
import com.dorsafen.goalswizard.wizard.extensions.currentAccount
import com.dorsafen.goalswizard.wizard.extensions.deactivate
import com.dorsafen.goalswizard.wizard.extensions.deleteAccount
import com.dorsafen.goalswizard.wizard.extensions.exportData
import com.dorsafen.goalswizard.wizard.extensions.login
import com.dorsafen.goalswizard.wizard.extensions.logout
import com.dorsafen.goalswizard.wizard.extensions.signUp
import com.dorsafen.goalswizard.wizard.extensions.status
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountFlowsTest : BackendTestSupport() {


    /**
     * Gives back the WizardException that call throws; any other exception type passes through to
     * the test. fail is declared as returning normally, so the final throw is there to make every
     * path end in a return or a throw.
     */
    private fun refusal(call: () -> kotlin.Unit): WizardException {
        try {
            call()
        } catch (e: WizardException) {
            return e
        }
        fail("not refused")
        throw AssertionError()
    }

    /** J15: log in through the form's view model; a wrong password gets the server's refusal. */
    @Test
    fun logIn() = runBlocking {
        Account.signUp("lou@mail.example", "secret1", "device-a").await()
        // Logging out leaves no current account, so the failed login below can be checked against
        // null.
        Account.logout()
        val login = LoginViewModel(app)
        login.email = "lou@mail.example"
        login.password = "wrong-one"
        // A bare, unattached Fragment is enough for submitLogin here.
        assertFalse(login.submitLogin(Fragment()))
        // The error text is the server's message, not an app string.
        assertEquals("Wrong email or password", login.accountError.value)
        assertNull(Account.currentAccount())

        login.password = "secret1"
        assertTrue(login.submitLogin(Fragment()))
        assertEquals(server.account("lou@mail.example")!!.id, Account.currentAccount()?.serverId)
    }

    /** Account calls refuse a wrong password and a malformed email with WizardException. */
    @Test
    fun refusalsComeAsWizardException() = runBlocking {
        Account.signUp("max@mail.example", "secret1", "device-a").await()
        // The inner runBlocking is needed because refusal takes a plain, non-suspending lambda.
        val wrong = refusal { runBlocking { Account.login("max@mail.example", "nope-nope", null).await() } }
        assertEquals(401, wrong.code)
        val malformed = refusal { runBlocking { Account.signUp("max-at-mail", "secret1", null).await() } }
        assertEquals(400, malformed.code)
        assertEquals("Please enter a valid email address", malformed.message)

        val form = LoginViewModel(app)
        form.email = "max-at-mail"
        form.password = "secret1"
        // The same malformed email, this time through the form, which shows the app's own string
        // instead of the server's message.
        assertFalse(form.submitLogin(Fragment()))
        assertEquals(app.getString(R.string.please_enter_valid_email), form.emailError.value)
    }

    /** J16: a reset for a known email reaches the server; an unknown one shows the server's text. */
    @Test
    fun resetPassword() = runBlocking {
        Account.signUp("nia@mail.example", "secret1", "device-a").await()
        val forgot = ForgotPasswordViewModel(app)
        forgot.email = "nia@mail.example"
        assertTrue(forgot.resetPassword())
        // Exactly one reset request reached the server for this account.
        assertEquals(1, server.account("nia@mail.example")!!.passwordResets)

        forgot.email = "nobody@mail.example"
        assertFalse(forgot.resetPassword())
        assertEquals("No account uses this email", forgot.emailError.value)
    }

    /** J13 + J17: start as a guest, then turn the guest account into a full one. */
    @Test
    fun guestAccountAndItsConversion() {
        val signUp = SignUpViewModel(app)
        // The generated temporary username also serves as the email of the guest account.
        val username = signUp.generateTemporaryUsername()
        signUp.email = username
        signUp.password = "guest-pass"
        signUp.passwordConfirm = "guest-pass"
        signUp.registerTempAccount()
        // registerTempAccount works in the background and reports through signUpState, so the test
        // idles until that turns true.
        idleUntil { signUp.signUpState.value == true }
        assertEquals(username, PrefManager.tempUsername)
        assertTrue(server.account(username)!!.temp)

        val convert = SignUpViewModel(app)
        convert.email = "olga@mail.example"
        convert.password = "secret1"
        // The mismatched confirmation must stop the conversion and set the confirmation error.
        convert.passwordConfirm = "secret2"
        convert.updateTempUser()
        assertEquals(app.getString(R.string.please_enter_valid_retype_password), convert.passwordConfirmError.value)

        convert.passwordConfirm = "secret1"
        // The retry has a matching confirmation. Afterwards the server's record must no longer be
        // temporary, and the app's current account must carry its id and the new email.
        convert.updateTempUser()
        idleUntil { convert.signUpState.value == true }
        val stored = server.account("olga@mail.example")!!
        assertFalse(stored.temp)
        assertEquals(stored.id, Account.currentAccount()?.serverId)
        assertEquals("olga@mail.example", Account.currentAccount()?.email)
    }

    /** J89 and J94: a claimed friend invitation shows in the account's status; the plan stays Free. */
    @Test
    fun statusAfterClaimingAFriendsGift() = runBlocking {
        Account.signUp("pia@mail.example", "secret1", "device-a").await()
        FriendsGiftViewModel(app).invite("quin@mail.example")
        // The invitation is recorded on the inviter's account, not the invitee's.
        assertEquals(listOf("quin@mail.example"), server.account("pia@mail.example")!!.invited)

        Account.logout()
        Account.signUp("quin@mail.example", "secret1", "device-b").await()
        // The invitee claims using the inviter's email. The status then reports the discount as
        // the string "20" while the plan stays Free.
        FriendsGiftViewModel(app).claimDiscount("pia@mail.example")
        val account = Account.currentAccount()!!.status().await()
        assertEquals("20", account.availableDiscount)
        assertEquals(Account.Plan.Free, account.plan)
    }

    /** J90: change password and email, then deactivate (the next sync reports it) and delete. */
    @Test
    fun manageTheAccount() = runBlocking {
        val account = Account.signUp("rex@mail.example", "secret1", "device-a").await()
        // A wrong old password is refused with 401 before the real change below.
        assertEquals(401, refusal { runBlocking { account.changePassword("bad-old", "secret2").await() } }.code)
        account.changePassword("secret1", "secret2").await()

        val changeEmail = ChangeEmailViewModel(app)
        changeEmail.email = "rex2@mail.example"
        assertTrue(changeEmail.changeEmail())
        // The record now found under the new email still has the second password, which shows that
        // both changes reached the same account.
        assertEquals("secret2", server.account("rex2@mail.example")!!.password)

        account.deactivate().await()
        // Deactivating also signs the app out.
        assertNull(Account.currentAccount())
        Account.login("rex2@mail.example", "secret2", "device-a").await()
        var deactivated = false
        // The listener is set before the sync so that the sync's deactivation report is caught.
        Wizard.instance.syncController.setOnDeactivateAccountListener { deactivated = true }
        syncAndWait()
        assertTrue(deactivated)

        Account.currentAccount()!!.deleteAccount().await()
        // Deleting removes the server's record, and a later login with the same details is refused
        // with 401.
        assertNull(server.account("rex2@mail.example"))
        assertEquals(401, refusal { runBlocking { Account.login("rex2@mail.example", "secret2", null).await() } }.code)
    }

    /** J93 and J96: an export request reaches the server; the tip of the day comes from it and is kept. */
    @Test
    fun exportAndDailyTip() = runBlocking {
        val account = Account.signUp("sam@mail.example", "secret1", "device-a").await()
        account.exportData("export-pdf", "goals,journal").await()
        // single throws unless exactly one export request was stored.
        val export = server.account("sam@mail.example")!!.exports.single()
        assertEquals("export-pdf", export["export"].asString)
        assertEquals("goals,journal", export["parameters"].asString)

        val tip = DAL.instance.dailyTipsManager.get(true).await()!!
        // The tip must match one line of the tips file in first|second form; the path is relative
        // to the test's working directory.
        assertTrue(java.io.File("stubs/server/tips.txt").readLines().contains("${tip.first}|${tip.second}"))
        // Only the pair's second part is kept in PrefManager.
        assertEquals(tip.second, PrefManager.dailyTipsTip)
    }
}
