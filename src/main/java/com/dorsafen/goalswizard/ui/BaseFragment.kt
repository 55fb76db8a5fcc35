/*
 * A base for screens hosted in MainActivity or CalendarActivity. It keeps the title, subtitle and
 * menu state it is given and writes them onto the host's shared app bar again when the screen
 * starts. Once the view is created it looks up the nav controller and logs the screen event to
 * Firebase Analytics and Singular. Menus are built on the host toolbar by ensureMenu from onStart,
 * not by the framework options menu. It also guards navigation by the current destination, opens
 * the print dialog and runs a draggable plus button whose side is kept in PrefManager.
 */
package com.dorsafen.goalswizard.ui

import android.os.Bundle
import android.view.MenuInflater
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.children
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.NavController
import androidx.navigation.Navigation
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.singular.sdk.Singular
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.extensions.setSubtitle
import com.dorsafen.goalswizard.extensions.setTitle
import com.dorsafen.goalswizard.manager.PrefManager
import com.dorsafen.goalswizard.ui.calendar.CalendarActivity
import com.dorsafen.goalswizard.ui.main.MainActivity
import com.dorsafen.goalswizard.ui.main.sendprint.SendPrintDialog
import com.dorsafen.goalswizard.ui.main.sendprint.SocialShareInterface
import com.dorsafen.goalswizard.viewmodels.OnBoardingViewModel

open class BaseFragment(private val isExpandedAppBar: Boolean): Fragment() {
    /**
     * The last values given to the setters, kept so that ensureMenu can put them back on the
     * shared bar each time this screen starts again.
     */
    private var visibility: Boolean = false
    private var subtitle: CharSequence? = null
    private var title: CharSequence? = null
    private var hasOptionsMenu = false

    /**
     * Stays null when the view is not inside a NavHost, because findNavController then throws and
     * the exception is only printed; navigateToFragment then does nothing.
     */
    var navController: NavController? = null
        protected set
    protected val onBoardingViewModel: OnBoardingViewModel by activityViewModels()
    var firebaseAnalytics: FirebaseAnalytics = Firebase.analytics
    /**
     * Left empty, no screen event is logged.
     */
    open val screenEventName: String = ""

    /**
     * A dialog this screen keeps and shows under [tag] on the activity's fragment manager: the one
     * restored there when the screen is recreated with it open, so the new view sets its
     * listeners on the dialog on screen, else a new one from [create].
     */
    protected inline fun <reified T : DialogFragment> restoredDialog(tag: String, crossinline create: () -> T) = lazy {
        requireActivity().supportFragmentManager.findFragmentByTag(tag) as? T ?: create()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        try {
            navController = Navigation.findNavController(view)
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }

        screenEventName.takeIf { it.isNotEmpty() }?.let {
            // During onboarding, a screenEventName of "Goals" is sent to both services as
            // "On_Goals".
            val prefix = if (onBoardingViewModel.isOnBoardingProcess()) "On_" else ""
            firebaseAnalytics.logEvent(prefix + it, null)
            Singular.event(prefix + it)
        }
    }

    fun setTitle(title: CharSequence?, visibility: Boolean = false) {
        // A null title becomes a single space, both in the kept state and on the bar.
        this.title = title ?: " "
        this.visibility = visibility
        selectedActivity?.getAppBarView()?.setTitle(title ?: " ", visibility)
    }

    fun infoClickListener() : ImageView? {
        return selectedActivity?.getAppBarView()?.findViewById(R.id.info_icon)
    }

    fun setTitle(titleId: Int, visibility: Boolean = false, expanded: Boolean = false) {
        // The kept title is whatever the bar extension returns, so it is null when the host is
        // neither supported activity. When visibility is true the bar is also collapsed, with
        // animation.
        title = selectedActivity?.getAppBarView()?.setTitle(titleId, expanded)
        this.visibility = visibility
        if (visibility) {
            selectedActivity?.getAppBarView()?.setExpanded(false, true)
        }
    }

    fun setSubtitle(subtitle: CharSequence?) {
        this.subtitle = subtitle
        selectedActivity?.getAppBarView()?.setSubtitle(subtitle)
    }

    fun setSubtitle(subtitleId: Int) {
        // Like the title overload, this keeps the value the extension returns, so it is null
        // without a supported host.
        subtitle = selectedActivity?.getAppBarView()?.setSubtitle(subtitleId)
    }

    private val selectedActivity: BaseActivity?
        get() {
            // requireActivity throws when the fragment is detached. Any other host gives null,
            // which turns every bar call in this class into a no-op.
            return when (requireActivity()) {
                is MainActivity -> getMainActivity()
                is CalendarActivity -> getCalendarActivity()
                else -> null
            }
        }

    fun getMainActivity(): MainActivity? {
        return requireActivity() as? MainActivity
    }

    fun getCalendarActivity(): CalendarActivity? {
        return requireActivity() as? CalendarActivity
    }

    override fun onStart() {
        super.onStart()
        // Runs only if the subclass asked for a menu through the overridden setHasOptionsMenu.
        if (hasOptionsMenu) {
            ensureMenu()
        }
    }

    /**
     * Does not call super, so the framework never builds this fragment's options menu. The flag
     * only tells onStart to run ensureMenu.
     */
    override fun setHasOptionsMenu(hasMenu: Boolean) {
        hasOptionsMenu = hasMenu
    }

    /**
     * The order matters: the bar text is restored, the side containers are attached, the old items
     * are cleared, and the click listener is routed to onOptionsItemSelected before
     * onCreateOptionsMenu fills the toolbar menu. ensureItems then builds the views that the
     * weight loop reads, so every child of both containers must be a TextView in LinearLayout
     * params.
     */
    fun ensureMenu() {
        requireActivity().invalidateOptionsMenu()
        setTitle(title, visibility)
        setSubtitle(subtitle)

        selectedActivity?.getToolbarView()?.setAppBarContainers(
            leftContainer = selectedActivity?.getAppBarLeftView(),
            rightContainer = selectedActivity?.getAppBarRightView()
        )
        
        selectedActivity?.getToolbarView()?.let { toolbar ->
            toolbar.menu.clear()

            toolbar.menuItemClickListener = Toolbar.OnMenuItemClickListener {
                onOptionsItemSelected(it)
            }

            MenuInflater(requireContext()).also {
                onCreateOptionsMenu(toolbar.menu, it)
            }

            toolbar.ensureItems()
            // A row too narrow for its items takes the room from each in proportion to its word, so every word shrinks
            // alike (WToolbar's autosize) instead of the last items being pushed off the bar.
            listOfNotNull(selectedActivity?.getAppBarLeftView(), selectedActivity?.getAppBarRightView()).flatMap { it.children.toList() }.forEach {
                (it.layoutParams as LinearLayout.LayoutParams).weight = (it as TextView).paint.measureText(it.text.toString())
            }
            // The right items' row takes room in the bar only when the menu has some.
            selectedActivity?.getAppBarRightView()?.let { it.visibility = if (it.childCount > 0) View.VISIBLE else View.GONE }
        }
    }

    fun navigateToFragment(check: Int, action: Int, bundle: Bundle? = null) {
        // Navigation happens only while the current destination is check. A second tap after the
        // screen has already moved on does nothing, rather than running the action from the wrong
        // destination.
        navController?.currentDestination?.let { currentDestination ->
            if (currentDestination.id == check) {
                navController?.navigate(action, bundle)
            }
        }
    }

    fun openUpgradeAccountPage(check: Int, action: Int, actionNew: Int, bundle: Bundle? = null) {
        // A remote value of 3 picks actionNew. Any other value picks action, including the 0 that
        // Remote Config returns for a missing key.
        navigateToFragment(check, if (Firebase.remoteConfig.getLong("android_upgrade_page_layout").toInt() == 3) actionNew else action, bundle)
    }

    fun openPrintDialog(owner: SocialShareInterface) {
        val dialog = SendPrintDialog(owner)
        // The user cannot dismiss it by back press or by touching outside. It is shown through a
        // new transaction under the tag "TagSendPrintDialog".
        dialog.isCancelable = false
        dialog.show(requireActivity().supportFragmentManager.beginTransaction(), "TagSendPrintDialog")
    }


    /**
     * The offset between the button and the finger's raw position at press, so the button follows
     * the finger without jumping.
     */
    private var rightDX = .0f
    private var rightDY = .0f
    private var isPlusButtonAnimating: Boolean = false
    private var isInitialPositionRight: Boolean = true
    fun movePlusButton(plusButton: View, plusButtonContainer: View, mark: (() -> Unit)? = null, callback: () -> Unit) {
        // If the stored side is left, the button snaps to x 0 almost at once before its container
        // is shown and mark runs. Otherwise both happen at once, with the button left where it is.
        if (!PrefManager.isRightPlusButtonPosition) {
            plusButton.animate().also {
                it.x(.0f)
                it.y(.0f)
                it.setDuration(1L)
                it.withEndAction {
                    plusButtonContainer.visibility = View.VISIBLE
                    mark?.invoke()
                }
                it.start()
            }
        } else {
            plusButtonContainer.visibility = View.VISIBLE
            mark?.invoke()
        }

        plusButton.setOnClickListener { callback() }
        // Drag the button; on release it snaps to the nearer side of the container
        plusButton.setOnTouchListener { view, motionEvent ->
            when (motionEvent?.action) {
                MotionEvent.ACTION_DOWN -> {
                    rightDX = view.x - motionEvent.rawX
                    rightDY = view.y - motionEvent.rawY
                    // The side at press, compared after release to tell a tap from a move across.
                    isInitialPositionRight = view.x > .0f
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    // Any move event marks the gesture as a drag, so the release snaps the button
                    // instead of clicking it.
                    isPlusButtonAnimating = true
                    view.animate()
                        .x(motionEvent.rawX + rightDX)
                        .y(motionEvent.rawY + rightDY)
                        .setDuration(.0f.toLong())
                        .start()
                    true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    val released = motionEvent.action == MotionEvent.ACTION_UP
                    if (!isPlusButtonAnimating) {
                        // Without a move, a release counts as a click but a cancel does not.
                        if (released) callback()
                    } else {
                        // With a container 1000 wide and a button 100 wide, x 420 puts the centre
                        // at 470, under 500, so the button snaps to 0. At x 460 the centre is 510,
                        // so it snaps to 900 on the right.
                        val final: Int = if (view.x + view.width / 2 > plusButtonContainer.width / 2) {
                            plusButtonContainer.width - view.width
                        } else {
                            0
                        }
                        PrefManager.isRightPlusButtonPosition = final > 0
                        view.animate().also {
                            it.x(final.toFloat())
                            it.y(.0f)
                            it.setDuration(10L)
                            it.withEndAction {
                                // After a drag, the click runs only if the button was released and
                                // ends on the side where the press began.
                                if (released && isInitialPositionRight == PrefManager.isRightPlusButtonPosition) {
                                    callback()
                                }
                            }
                            it.start()
                        }
                    }
                    // Reset for every release or cancel, so the next gesture starts as a possible
                    // tap.
                    isPlusButtonAnimating = false
                    true
                }
                else -> false
            }
        }
    }
}
