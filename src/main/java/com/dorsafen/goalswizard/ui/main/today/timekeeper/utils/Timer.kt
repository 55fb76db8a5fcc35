/*
 * Counts a duration down one second at a time through a main-looper Handler. TimerBuilder gathers
 * the start time in seconds, a tick listener and a finish action, and Timer reposts its tick
 * runnable each second until the count reaches zero. stop and release cancel the pending tick, and
 * reset also restores the start count.
 */
package com.dorsafen.goalswizard.ui.main.today.timekeeper.utils

import android.os.Handler
import android.os.Looper
import java.util.concurrent.TimeUnit

/** Counts down from its start time, a tick a second on the main thread; at zero it stops and runs its finish action. */
class Timer internal constructor(
    private val startSeconds: Long,
    private val tickListener: TimeTickListener?,
    private val finishAction: Action?
) {
    private val handler = Handler(Looper.getMainLooper())
    private var left = startSeconds
    private var running = false

    val formattedStartTime: String
        get() = formatSeconds(startSeconds)

    private val tick = object : Runnable {
        override fun run() {
            // The count drops before the listener hears it. A 60-second timer first shows
            // 00:00:59, runs its finish action on the sixtieth tick and then posts nothing more.
            left -= 1
            tickListener?.onTick(formatSeconds(left))
            if (left <= 0) {
                running = false
                finishAction?.run()
            } else {
                handler.postDelayed(this, 1000)
            }
        }
    }

    fun start() {
        // A second start while running would post another tick and count twice as fast. A finished
        // or zero-length timer does not start.
        if (running || left <= 0) return
        running = true
        handler.postDelayed(tick, 1000)
    }

    fun stop() {
        running = false
        handler.removeCallbacks(tick)
    }

    fun reset() {
        stop()
        left = startSeconds
    }

    fun release() {
        stop()
    }
}

class TimerBuilder {
    private var startSeconds = 0L
    private var tickListener: TimeTickListener? = null
    private var finishAction: Action? = null

    /** The shown format; times are always shown as HH:MM:SS. */
    fun startFormat(format: String) = this

    fun startTime(time: Long, unit: TimeUnit) = apply { startSeconds = unit.toSeconds(time) }

    fun onTick(listener: TimeTickListener) = apply { tickListener = listener }

    fun onFinish(action: Action) = apply { finishAction = action }

    fun build() = Timer(startSeconds, tickListener, finishAction)
}
