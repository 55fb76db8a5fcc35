/*
 * Replays an app launch under Robolectric with native graphics and saves a screenshot of the last
 * activity reached. It follows each activity hand-off one intent at a time, lays out the window
 * itself if nothing else did, and renders the decor view into a PNG.
 */
package com.dorsafen.goalswizard

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import standin.backend.BackendStandIn

/**
 * Starts the app as the launcher does: the launcher activity the manifest declares, then each activity it starts,
 * until MainActivity shows, with the backend stand-in (stubs/server) running on this machine; saves what the window
 * shows as target/start-<variant>.png.
 *
 *     mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false [-Dgoalswizard.flavor=SuccessWizard|...]
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {

    @Test
    fun start() {
        // The backend addresses go into system properties before any activity is built, so the
        // screens started below talk to this backend.
        val backend = BackendStandIn.start()
        System.setProperty("goalswizard.serverURL", backend.serverURL)
        System.setProperty("goalswizard.serverSocketURL", backend.socketURL)
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // The loop builds each started activity in turn and stops once one starts nothing, leaving
        // activity holding the last one shown.
        var intent: Intent? = context.packageManager.getLaunchIntentForPackage(context.packageName)
        var activity: Activity? = null
        while (intent != null) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            // setup() takes the activity through create, start, resume and becoming visible.
            // Idling the main looper then lets posted work start the next activity.
            activity = Robolectric.buildActivity(type, intent).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            // nextStartedActivity is null when no further activity was started, which ends the
            // loop.
            intent = shadowOf(activity).nextStartedActivity
        }
        val window = activity!!.window.decorView
        shadowOf(Looper.getMainLooper()).idle()
        // A width of 0 means no layout pass has happened. The window is then measured and laid out
        // at the display size so that a bitmap of real size can be made.
        if (window.width == 0) {
            val metrics = activity.resources.displayMetrics
            window.measure(
                View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY)
            )
            window.layout(0, 0, metrics.widthPixels, metrics.heightPixels)
        }
        val picture = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(picture))
        // The file name carries the build flavor, so runs of different variants keep separate
        // pictures.
        val file = File("target/start-${ApplicationUtil.flavor}.png")
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("${activity.javaClass.simpleName} shown; saved ${file.absolutePath}")
    }
}
