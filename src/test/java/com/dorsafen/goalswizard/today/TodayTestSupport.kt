package com.dorsafen.goalswizard.today

import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView
import com.dorsafen.goalswizard.AppLauncher
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.ui.main.MainActivity
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** Ways to reach, wait for and read the Today screens in a test. */
object TodayTestSupport {

    /** Lets the main looper, frames and Room's background work run until [done] holds (10 s at most). */
    fun waitUntil(done: () -> Boolean): Boolean {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }

    /** Follows a navigation action of the screen now shown, as its button does. */
    fun follow(main: MainActivity, action: Int, args: Bundle? = null) {
        Navigation.findNavController(main, R.id.nav_host_fragment).navigate(action, args)
        AppLauncher.idle()
    }

    /** Lays the list out so its rows exist, then gives the row at [position]. */
    fun row(list: RecyclerView, position: Int): View? {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 1080, 4000)
        return list.findViewHolderForAdapterPosition(position)?.itemView
    }

    /** Every text shown under [view]. */
    fun texts(view: View?): List<String> = when (view) {
        is TextView -> if (view.visibility == View.VISIBLE) listOf(view.text.toString()) else emptyList()
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
