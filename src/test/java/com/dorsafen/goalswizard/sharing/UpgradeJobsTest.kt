/*
 * Checks what a Free-plan account meets around upgrading: the account status page and its
 * learn-more page, the upgrade options overlay, restoring purchases, and the limited-time offer
 * handling in AccountStatusViewModel. The screen tests sign in on the Free plan, launch
 * MainActivity and navigate or call the activity directly. After each purchase attempt they
 * confirm that the plan is still Free. The offer test builds the view model on its own and drives
 * it through repeated getPurchasableCompleted calls, advancing the main looper's clock to check
 * the countdown.
 */
package com.dorsafen.goalswizard.sharing

import android.app.Application
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.navigation.Navigation
import androidx.test.core.app.ApplicationProvider
import com.dorsafen.goalswizard.AccountStatusFragment
import com.dorsafen.goalswizard.AppLauncher
import com.dorsafen.goalswizard.AppLauncher.idleUntil
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.datamodels.OfferType
import com.dorsafen.goalswizard.ui.main.MainActivity
import com.dorsafen.goalswizard.ui.main.upgradeoptions.UpgradeOptionsFragment
import com.dorsafen.goalswizard.viewmodels.AccountStatusViewModel
import com.dorsafen.goalswizard.wizard.database.models.Account
import com.dorsafen.goalswizard.wizard.database.models.LimitedOffer
import com.dorsafen.goalswizard.wizard.extensions.currentAccount
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The upgrade pages (J101, J102), restoring purchases (J103) and the limited-time offer (J104), on the Free plan. */
@RunWith(RobolectricTestRunner::class)
class UpgradeJobsTest {

    /**
     * Read once when the class is constructed, and used to resolve the expected strings.
     */
    private val context = AppLauncher.context

    @Before
    fun emptyDatabase() = AppLauncher.emptyDatabase()


    @Test
    fun j101FreePlanMeetsTheUpgradePageAndASubscribeEndsUnpaid() {
        AppLauncher.signIn(Account.Plan.Free)
        val main = AppLauncher.launch().get()
        // A Free account's share-dashboard entry on More: its popup's OK opens the upgrade page with these args.
        main.binding.navView.selectedItemId = R.id.navigation_more
        AppLauncher.idle()
        Navigation.findNavController(main, R.id.nav_host_fragment).navigate(
            R.id.moreFragment_to_accountStatusFragment,
            bundleOf("triggered_by" to context.getString(R.string.share_dashboard_access, "Premium"), "previous_screen" to "More")
        )
        AppLauncher.idle()
        assertEquals(R.id.account_status_fragment, AppLauncher.destination(main))
        val page = AppLauncher.shown(main) as AccountStatusFragment
        assertTrue(page.requireView().findViewById<TextView>(R.id.pro_account_desc).text.isNotEmpty())

        page.requireView().findViewById<Button>(R.id.one_month_btn).performClick()
        // A subscription that never reaches the store ends in the connect-to-store toast, with the
        // plan unchanged.
        idleUntil { ShadowToast.getTextOfLatestToast() == context.getString(R.string.please_connect_google_play) }
        assertEquals(Account.Plan.Free, Account.currentAccount()?.plan)

        // "Learn more" tells about the subscriptions.
        page.requireView().findViewById<TextView>(R.id.learn_more_tv).performClick()
        AppLauncher.idle()
        assertEquals(R.id.about_sub_fragment, AppLauncher.destination(main))
        // The learn-more page must show at least one text starting with the plan name.
        assertTrue(AppLauncher.texts(AppLauncher.shown(main).requireView()).any { it.startsWith("Premium") })
    }

    @Test
    fun j102UpgradeOptionsOverlayClosesOnNoThanks() {
        AppLauncher.signIn(Account.Plan.Free)
        val main: MainActivity = AppLauncher.launch().get()
        // Shows the overlay directly rather than through a screen, and the bottom bar is expected
        // to hide while it is up.
        main.showUpgradeOptionsPage()
        AppLauncher.idle()
        val overlay = main.supportFragmentManager.findFragmentById(R.id.upgrade_options_container) as UpgradeOptionsFragment
        assertEquals(android.view.View.GONE, main.binding.navView.visibility)

        overlay.requireView().findViewById<TextView>(R.id.tv_no_thanks).performClick()
        AppLauncher.idle()
        // No thanks removes the overlay fragment from its container and brings the bottom bar
        // back.
        assertNull(main.supportFragmentManager.findFragmentById(R.id.upgrade_options_container))
        assertEquals(android.view.View.VISIBLE, main.binding.navView.visibility)
        assertEquals(Account.Plan.Free, Account.currentAccount()?.plan)
    }

    @Test
    fun j103RestorePurchasesFindsNothing() {
        AppLauncher.signIn(Account.Plan.Free)
        val main = AppLauncher.launch().get()
        main.binding.navView.selectedItemId = R.id.navigation_more
        AppLauncher.idle()
        Navigation.findNavController(main, R.id.nav_host_fragment).navigate(R.id.moreFragment_to_accountSettingsFragment)
        AppLauncher.idle()
        AppLauncher.shown(main).requireView().findViewById<TextView>(R.id.account_settings_rest_pur).performClick()
        // The billing stand-in reaches no store: the result dialog says so, and nothing is restored.
        idleUntil {
            // Searches every shown dialog rather than only the latest one, and matches only a
            // showing AlertDialog whose message is the failure text.
            ShadowDialog.getShownDialogs().any {
                it is AlertDialog && it.isShowing &&
                    it.findViewById<TextView>(android.R.id.message)?.text?.toString() == context.getString(R.string.something_went_wrong)
            }
        }
        assertEquals(Account.Plan.Free, Account.currentAccount()?.plan)
    }

    /** J104: an offer the store hands over is shown once per new attempt, with its countdown running. */
    @Test
    fun j104LimitedOfferShowsOncePerAttempt() {
        // Built on its own, with no activity or fragment, so that the offer flow can be driven
        // call by call.
        val model = AccountStatusViewModel(ApplicationProvider.getApplicationContext<Application>())
        model.initialize(context)
        // The offer allows one attempt and has not appeared yet.
        val offer = LimitedOffer(offerType = OfferType.Intro, duration = 60_000, attempts = 1, appears = 0)
        model.getPurchasableCompleted(listOf(), offer)
        AppLauncher.idle()
        assertEquals(offer, model.limitedOfferLiveData.value)
        // Showing the offer raises its appears count from 0 to 1.
        assertEquals(1, offer.appears)
        model.limitedOfferTriggered()
        AppLauncher.idle()

        model.getPurchasableCompleted(listOf(), offer)
        AppLauncher.idle()
        // Handed the same offer again, with appears now equal to attempts (1 of 1), the model is
        // expected to show nothing.
        assertNull(model.limitedOfferLiveData.value)
        // Moves the main looper's clock on by two seconds so the countdown has ticked. With a
        // duration of 60_000, any value from 1 to 59 passes.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        assertTrue((model.countDownTimerLiveData.value ?: 0) in 1..59)

        // Without an offer (what the store stand-in answers) the countdown stops at 0.
        model.getPurchasableCompleted(listOf(), null)
        AppLauncher.idle()
        // A null offer is expected to set the countdown to exactly 0.
        assertEquals(0L, model.countDownTimerLiveData.value)
    }
}
