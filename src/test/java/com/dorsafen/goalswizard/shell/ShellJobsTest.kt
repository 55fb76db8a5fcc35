/*
 * Drives the app's shell features end to end under Robolectric: update-result toasts, the
 * home-screen widget refresh, the terms and guide pages opened in WebActivity, the add-note
 * shortcut, sending the goals list as text, the Send / print dialog across a recreation, coach
 * marks on Journal and the layout of the app bar. Before each test, JUnit runs
 * AppLauncher.emptyDatabase(). Most tests then sign in, save the records they need and launch
 * MainActivity through AppLauncher. They act by clicking views, selecting tabs or calling
 * onOptionsItemSelected, and call AppLauncher.idle() after each step. They then read the outcome
 * from Robolectric shadows: the latest toast, the next started activity, sent broadcasts or a
 * widget's views.
 */
package com.dorsafen.goalswizard.shell

import android.app.Activity
import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.Rect
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.dorsafen.goalswizard.ui.main.goals.GoalsFragment
import com.dorsafen.goalswizard.wizard.database.models.Goal
import org.robolectric.fakes.RoboMenuItem
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView
import com.dorsafen.goalswizard.AppLauncher
import com.dorsafen.goalswizard.ApplicationUtil
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.ui.main.sendprint.SendPrintDialog
import com.dorsafen.goalswizard.manager.PrefManager
import com.dorsafen.goalswizard.ui.androidwidgets.WidgetProvider
import com.dorsafen.goalswizard.ui.main.MainActivity
import com.dorsafen.goalswizard.ui.main.guide.MiniGuideFragment
import com.dorsafen.goalswizard.ui.main.guide.MiniGuideType
import com.dorsafen.goalswizard.ui.main.setup.SetupFragment
import com.dorsafen.goalswizard.ui.main.today.TodayFragment
import com.dorsafen.goalswizard.ui.web.WebActivity
import com.dorsafen.goalswizard.wizard.database.models.Task
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** The shell jobs (J06, J08, J09, J10), from the app's start. */
@RunWith(RobolectricTestRunner::class)
class ShellJobsTest {

    /**
     * JUnit runs this before every test in the class, ahead of any sign-in, save or launch the
     * test makes.
     */
    @Before
    fun emptyDatabase() = AppLauncher.emptyDatabase()

    /**
     * A RecyclerView outside a real window has no child views until it is measured and laid out.
     * This gives it an exact 1080 by 4000 pixel box so the rows that fit are bound, and returns
     * those attached children, not every adapter item.
     */
    private fun rows(list: RecyclerView): List<View> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    @Test
    fun j06UpdateCheckAtStartAndItsOutcomeShown() {
        AppLauncher.signIn()
        val main = AppLauncher.launch().get()
        // The activity's result callback is called directly with the update request code. Since
        // getTextOfLatestToast reports only the newest toast, each result is checked before the
        // next is delivered: cancel first, then OK.
        shadowOf(main).callOnActivityResult(MainActivity.REQUEST_CODE_UPDATE, Activity.RESULT_CANCELED, null)
        assertEquals(main.getString(R.string.update_canceled), ShadowToast.getTextOfLatestToast())
        shadowOf(main).callOnActivityResult(MainActivity.REQUEST_CODE_UPDATE, Activity.RESULT_OK, null)
        assertEquals(main.getString(R.string.update_completed_successfully), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun j08TheHomeScreenWidgetIsRefreshedWhenTheAppGoesAway() {
        AppLauncher.signIn()
        // Widgets are made through the shadow of the application context's AppWidgetManager.
        // createWidget places one WidgetProvider widget inflated from widget_today and returns its
        // id, which the later broadcast must carry.
        val widgets = shadowOf(AppWidgetManager.getInstance(AppLauncher.context))
        val widgetId = widgets.createWidget(WidgetProvider::class.java, R.layout.widget_today)
        val controller = AppLauncher.launch()
        // The device keeps one list of placed widgets; Robolectric keeps one per context, so the main screen's is told too.
        shadowOf(AppWidgetManager.getInstance(controller.get())).bindAppWidgetId(widgetId, ComponentName(AppLauncher.context, WidgetProvider::class.java))

        // Today keeps the order of its list for the widget.
        val task = Task(date = Date()).apply { name = "Call the bank" }
        // The save is awaited so the row exists before launch, and its result is the id written to
        // widgetTodayOrder below.
        val id = runBlocking { task.save().await() }
        PrefManager.widgetTodayOrder = id.toString()
        // Pausing and stopping the only activity sends the app to the background, which is when
        // the refresh broadcast is expected.
        controller.pause().stop()
        AppLauncher.idle()
        // last throws if no ACTION_APPWIDGET_UPDATE was broadcast at all, so a missing refresh
        // fails here rather than at the view check.
        val refresh = shadowOf(AppLauncher.context as Application).broadcastIntents.last { it.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE }
        assertEquals(WidgetProvider::class.java.name, refresh.component?.className)
        // The ids extra must hold exactly the one placed widget, [widgetId], and nothing else.
        assertEquals(listOf(widgetId), refresh.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)?.toList())
        // The system hands the broadcast to the widget's receiver.
        WidgetProvider().onReceive(AppLauncher.context, refresh)

        // getViewFor gives the widget's view after onReceive has applied its update, so the list
        // text is what WidgetProvider rendered.
        val shown = widgets.getViewFor(widgetId).findViewById<TextView>(R.id.widget_today_list)
        assertEquals("Call the bank", shown.text.toString())
    }

    @Test
    fun j09TermsOpenInTheWebPage() {
        // With firstTimeLaunch false and no sign-in, the start must land on SetupFragment; the
        // cast below fails the test if another screen is shown.
        PrefManager.firstTimeLaunch = false
        val main = AppLauncher.launch().get()
        val setup = AppLauncher.shown(main) as SetupFragment
        setup.requireView().findViewById<View>(R.id.setup_terms).performClick()

        // nextStartedActivity takes the intent the click started off the shadow's queue, so it can
        // be read only once.
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(WebActivity::class.java.name, intent.component?.className)
        // A real WebActivity is built from that intent and taken through create, start and resume,
        // so the URL checked below is the one its own code loads.
        val web = Robolectric.buildActivity(WebActivity::class.java, intent).setup().get()
        assertEquals(ApplicationUtil.string.urlTermsOfUse(), shadowOf(web.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
    }

    @Test
    fun j10MiniGuidesOpenAGuidePage() {
        AppLauncher.signIn()
        val main = AppLauncher.launch().get()
        // The guide action starts from the More screen, so More is selected first;
        // NavController.navigate throws when the current destination has no such action.
        main.binding.navView.selectedItemId = R.id.navigation_more
        AppLauncher.idle()
        // More ▸ help.
        Navigation.findNavController(main, R.id.nav_host_fragment)
            .navigate(R.id.moreFragment_to_miniGuideFragment, bundleOf("GUIDE_TYPE" to MiniGuideType.All))
        AppLauncher.idle()
        val guides = AppLauncher.shown(main) as MiniGuideFragment

        // mapNotNull skips rows without a guide name view, and first() fails if rows() bound no
        // guide row.
        val guide = rows(guides.requireView() as RecyclerView).mapNotNull { it.findViewById<TextView>(R.id.list_item_guide_name) }.first()
        val title = guide.text.toString()
        guide.performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(WebActivity::class.java.name, intent.component?.className)
        assertEquals(title, intent.getStringExtra(WebActivity.EXTRA_TITLE))
        // Only the scheme is checked, since the page depends on which guide is listed first.
        assertTrue(intent.getStringExtra(WebActivity.EXTRA_URL)!!.startsWith("https://"))
    }

    @Test
    fun j07TheAddNoteShortcutOpensANewNote() {
        // The launcher shortcuts are parsed from res/xml/shortcuts, collecting the android:action
        // attribute of each intent tag.
        val shortcuts = AppLauncher.context.resources.getXml(R.xml.shortcuts)
        val actions = mutableListOf<String>()
        // next() steps one parse event at a time until the end of the document; only start tags
        // named intent are read.
        while (shortcuts.next() != org.xmlpull.v1.XmlPullParser.END_DOCUMENT) {
            if (shortcuts.eventType == org.xmlpull.v1.XmlPullParser.START_TAG && shortcuts.name == "intent") {
                actions += shortcuts.getAttributeValue("http://schemas.android.com/apk/res/android", "action")
            }
        }
        assertTrue("shortcut_add_note" in actions)

        AppLauncher.signIn()
        // The launch passes the shortcut's action, so the destination check covers what
        // MainActivity does with it.
        val main = AppLauncher.launch("shortcut_add_note").get()
        AppLauncher.idle()
        assertEquals(R.id.editNoteFragment, AppLauncher.destination(main))
    }

    @Test
    fun j12SendTheGoalsListAsText() {
        AppLauncher.signIn()
        // One goal is saved before launch so the sent text has a known name to search for.
        runBlocking { Goal(name = "Run a marathon", major = true).save().await() }
        val main = AppLauncher.launch().get()
        main.binding.navView.selectedItemId = R.id.navigation_goals
        // Thirty rounds of a 100 ms sleep, each followed by AppLauncher.idle(), give the Goals tab
        // up to about 3 seconds of wall time before the fragment is read.
        repeat(30) { Thread.sleep(100); AppLauncher.idle() }
        val goals = AppLauncher.shown(main) as GoalsFragment
        goals.onOptionsItemSelected(RoboMenuItem(R.id.display_options))
        AppLauncher.idle()

        // The options dialog is found by its tag; the cast fails if it was not shown.
        val options = main.supportFragmentManager.findFragmentByTag("DisplayOptionsDialogFragment") as DialogFragment
        val rows = options.requireView().findViewById<RecyclerView>(R.id.rv_display_options)
        // measure(0, 0) passes an unspecified spec on both sides, and laying out into a 1000 by
        // 3000 box binds the rows that fit.
        rows.measure(0, 0); rows.layout(0, 0, 1000, 3000)
        val row = (0 until rows.childCount).map { rows.getChildAt(it) }
            .first { row -> AppLauncher.texts(row).any { it.equals("Send / print", ignoreCase = true) } }
        row.performClick()
        AppLauncher.idle()
        val sendPrint = main.supportFragmentManager.findFragmentByTag("TagSendPrintDialog") as DialogFragment
        // This is the text-only button. What follows must be a share chooser wrapping an intent
        // whose text holds the goals.
        sendPrint.requireView().findViewById<View>(R.id.send_print_dialog_text_only).performClick()
        AppLauncher.idle()

        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // getParcelableExtra(String) is deprecated from API 33; the chooser's EXTRA_INTENT holds
        // the send intent it wraps.
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // Only containment is checked, so headings or other text around the goal's name do not
        // matter.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Run a marathon"))
    }

    /** Send / print left open on Today while the activity is recreated (a rotation): the copy left closes, and Today stays. */
    @Test
    fun sendPrintOpenAcrossARecreationCloses() {
        AppLauncher.signIn()
        val controller = AppLauncher.launch()
        val main = controller.get()
        (AppLauncher.shown(main) as TodayFragment).onOptionsItemSelected(RoboMenuItem(R.id.display_options))
        AppLauncher.idle()
        // This follows the same route as the goals test: the Display options dialog, then the row
        // showing the Send / print string.
        val options = main.supportFragmentManager.findFragmentByTag("DisplayOptionsDialogFragment") as DialogFragment
        val rows = options.requireView().findViewById<RecyclerView>(R.id.rv_display_options)
        rows.measure(0, 0); rows.layout(0, 0, 1000, 3000)
        (0 until rows.childCount).map { rows.getChildAt(it) }.first { AppLauncher.texts(it).contains(main.getString(R.string.opt_send_print)) }.performClick()
        AppLauncher.idle()
        // The checks after the recreation are in AppLauncher.recreateClosesThe, given the dialog
        // class, the controller and the Today tab id.
        AppLauncher.recreateClosesThe(SendPrintDialog::class.java, controller, R.id.navigation_today)
    }

    @Test
    fun j11CoachMarksShowOnTheJournalOnlyWhileTooltipsAreOn() {
        // A new process starts with no upgrade overlay open; an earlier test in this JVM may have left one open.
        com.dorsafen.goalswizard.ui.main.coachmarks.CoachMarkController.upgradeOptionFragmentFinish()
        AppLauncher.signIn()
        // Tooltips are turned off before launch, so the first visit to Journal must show no mark.
        PrefManager.toolTip = false
        val main = AppLauncher.launch().get()
        // The whole decor view is searched, so a mark drawn in its own layer over the content is
        // found too.
        val decor = main.window.decorView
        val mark = main.getString(R.string.add_a_list)
        main.binding.navView.selectedItemId = R.id.navigation_journal
        AppLauncher.idle()
        assertTrue(mark !in AppLauncher.texts(decor))

        PrefManager.toolTip = true
        // Journal is left for Goals and entered again after the preference changes, so the check
        // sees the tab shown anew with tooltips on.
        main.binding.navView.selectedItemId = R.id.navigation_goals
        AppLauncher.idle()
        main.binding.navView.selectedItemId = R.id.navigation_journal
        AppLauncher.idle()
        assertTrue(mark in AppLauncher.texts(decor))
        // A tap on the mark moves on past it.
        (decor.findViewWithText(mark).parent as View).performClick()
        AppLauncher.idle()
        // After the tap, the mark's text must be gone from the whole window.
        assertTrue(mark !in AppLauncher.texts(decor))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // words measured as the device's fonts draw them
    fun theAppBarsWordsStandApartFromEachOtherAndTheTitleOnANarrowScreen() {
        AppLauncher.signIn()
        val main = AppLauncher.launch().get()
        main.binding.navView.selectedItemId = R.id.navigation_activities
        AppLauncher.idle()
        val bar = main.binding.inAppBarLayout
        // place gives a view's rectangle in window coordinates, built from the top-left corner
        // that getLocationInWindow writes and the view's size. For example, a view at (40, 60)
        // that is 100 by 48 gives Rect(40, 60, 140, 108).
        fun place(view: View) = IntArray(2).also { view.getLocationInWindow(it) }.let { Rect(it[0], it[1], it[0] + view.width, it[1] + view.height) }
        // These are the visible children of both side containers, left ones first. Each child is
        // cast to TextView, so any other kind of view there fails the test.
        val items = listOf(bar.leftContainer, bar.rightContainer).flatMap { c -> (0 until c.childCount).map { c.getChildAt(it) as TextView } }.filter { it.visibility == View.VISIBLE }
        // The toolbar's title view is picked as its child that is a TextView whose text equals the
        // toolbar's title.
        val title = (0 until bar.toolbar.childCount).map { bar.toolbar.getChildAt(it) }.first { it is TextView && it.text == bar.toolbar.title }
        val views = items + title
        val shown = place(bar.appBarContainer)
        assertEquals(main.getString(R.string.title_activities), bar.toolbar.title.toString())
        // Order matters: left-container items come first, then right.
        assertEquals(listOf("Stats", "Dashboard", "Display Options", "Add"), items.map { it.text.toString() })
        // Rect.contains(Rect) counts shared edges as inside, so a word may touch the bar's border.
        for (view in views) assertTrue("${(view as TextView).text} lies outside the bar", shown.contains(place(view)))
        // Every ordered pair is checked. Rect.intersects needs a real overlap, so rectangles that
        // only share an edge, such as left 0 to 100 and 100 to 200, pass.
        for (a in views) for (b in views) if (a !== b) assertTrue("${(a as TextView).text} lies over ${(b as TextView).text}", !Rect.intersects(place(a), place(b)))
        // Each item's word fits its view whole, at the size autosize left it.
        for (item in items) assertTrue("${item.text} is cut", item.paint.measureText(item.text.toString()) <= item.width - item.totalPaddingLeft - item.totalPaddingRight)

        // single fails if the bar shows no Add item or more than one.
        items.single { it.text == "Add" }.performClick()
        AppLauncher.idle()
        assertEquals(R.id.activityDetailsFragment, AppLauncher.destination(main))
    }

    /**
     * Depth-first search. A TextView whose whole text matches is returned; otherwise the view is
     * taken as a group, and the search goes into the first child whose AppLauncher.texts contain
     * the text.
     */
    private fun View.findViewWithText(text: String): View =
        if (this is TextView && this.text.toString() == text) this
        else (this as ViewGroup).let { group -> (0 until group.childCount).map { group.getChildAt(it) }.first { text in AppLauncher.texts(it) }.findViewWithText(text) }
}
