/*
 * Hosts the calendar screen: onCreate inflates the view binding, makes the included toolbar the
 * action bar, finds the navigation controller and hides the progress bar whenever the view model's
 * data set emits. The activity also observes the process-wide lifecycle, so each time the app
 * comes to the foreground it opens the PIN entry destination if a PIN is stored, unless it is
 * returning from the picture capture screen; onDestroy removes that observer.
 * setToolbarSelectedItem restyles the week/month toggle, and the overridden getters give
 * BaseActivity the views of the included app bar.
 */
package com.dorsafen.goalswizard.ui.calendar

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.navigation.NavController
import androidx.navigation.Navigation
import com.google.android.material.appbar.AppBarLayout
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.ActivityCalendarBinding
import com.dorsafen.goalswizard.databinding.AppBarLayoutCalendarBinding
import com.dorsafen.goalswizard.manager.PrefManager
import com.dorsafen.goalswizard.ui.BaseActivity
import com.dorsafen.goalswizard.ui.main.MainActivity
import com.dorsafen.goalswizard.ui.main.more.pin.SetPinType
import com.dorsafen.goalswizard.widgets.WToolbar

class CalendarActivity : BaseActivity(), LifecycleObserver {

    private lateinit var binding: ActivityCalendarBinding

    // Set in onCreate
    private var navController: NavController? = null

    /**
     * viewModels() creates the model lazily on first access and scopes it to this activity, so it
     * survives configuration changes.
     */
    private val calendarPageViewModel: CalendarPageViewModel by viewModels()

    /**
     * Reading this before onCreate assigns the lateinit binding throws, as do the getters below
     * that use it.
     */
    val toolbar: AppBarLayoutCalendarBinding
        get() = binding.inAppBarLayoutCalendar


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityCalendarBinding.inflate(layoutInflater)
        // The content must be set before the nav host is looked up, because findNavController
        // searches this layout for R.id.nav_host_fragment.
        setContentView(binding.root)

        // Setup toolbar
        setSupportActionBar(binding.inAppBarLayoutCalendar.toolbar)

        // App open/close lifecycle
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)

        // Navigation controller initialization
        navController = Navigation.findNavController(this, R.id.nav_host_fragment)

        // Hide the progress bar once the data set is loaded
        calendarPageViewModel.dataSetLiveData.observe(this) {
            // Runs on every emission while the activity is at least started, and nothing here
            // makes the bar visible again.
            binding.calendarProgressBar.visibility = View.GONE
        }
    }


    /**
     * Any value other than WEEK takes the else branch, so passing 1 gives month the selected shape
     * and black text, while week gets the plain background and text_color.
     */
    fun setToolbarSelectedItem(modeType: Int) {
        when (modeType) {
            WEEK -> {
                toolbar.weekMode.background =
                    ContextCompat.getDrawable(this, R.drawable.toolbar_mode_selected_item_shape)
                toolbar.monthMode.background =
                    ContextCompat.getDrawable(this, R.drawable.toolbar_mode_background)

                toolbar.weekMode.setTextColor(ContextCompat.getColor(this, R.color.black))
                toolbar.monthMode.setTextColor(ContextCompat.getColor(this, R.color.text_color))
            }

            else -> {
                toolbar.weekMode.background =
                    ContextCompat.getDrawable(this, R.drawable.toolbar_mode_background)
                toolbar.monthMode.background =
                    ContextCompat.getDrawable(this, R.drawable.toolbar_mode_selected_item_shape)

                toolbar.weekMode.setTextColor(ContextCompat.getColor(this, R.color.text_color))
                toolbar.monthMode.setTextColor(ContextCompat.getColor(this, R.color.black))
            }
        }
    }

    override fun getToolbarView(): WToolbar = binding.inAppBarLayoutCalendar.toolbar
    override fun getAppBarView(): AppBarLayout = binding.inAppBarLayoutCalendar.appBarContainer
    override fun getAppBarLeftView(): LinearLayout = toolbar.leftContainer
    override fun getAppBarRightView(): LinearLayout = toolbar.rightContainer

    /** Called on process start to detect when the app comes to the foreground **/
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onAppForegrounded() {
        // isNullOrEmpty treats both null and an empty string as no PIN, so the PIN page opens only
        // when a PIN exists and the picture capture flag is false.
        if (!PrefManager.pinCode.isNullOrEmpty() && !MainActivity.isFromPictureCaptureScreen) {
            showPinPage()
        }
        // The flag is cleared every time, so the skip covers a single return to the foreground and
        // the next one asks for the PIN again.
        MainActivity.isFromPictureCaptureScreen = false
    }

    private fun showPinPage() {
        // This stops a second PIN screen from being pushed over one already shown; while
        // navController is null, both calls do nothing.
        if (navController?.currentDestination?.id == R.id.setPinFragment) return
        navController?.navigate(
            R.id.setPinFragment,
            bundleOf("screen_type" to SetPinType.Enter)
        )
    }

    override fun onDestroy() {
        // The process lifecycle outlives this activity, so without this call a destroyed activity
        // would still get ON_START and try to navigate.
        ProcessLifecycleOwner.get().lifecycle.removeObserver(this)

        super.onDestroy()
    }


    companion object {
        /** Calendar mode types **/
        const val WEEK = 0
        const val MONTH = 1
    }
}
