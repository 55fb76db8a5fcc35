package com.dorsafen.goalswizard.ui.main.today.timekeeper.utils

import android.os.Handler
import android.os.Looper
import java.util.concurrent.TimeUnit

/** Counts up from zero, a tick a second on the main thread; runs its action once when it reaches the mark. */
class Stopwatch internal constructor(
    private val markSeconds: Long,
    private val markAction: Action?,
    private val tickListener: TimeTickListener?
) {
    private val handler = Handler(Looper.getMainLooper())
    private var elapsed = 0L
    private var running = false

    private val tick = object : Runnable {
        override fun run() {
            elapsed += 1
            tickListener?.onTick(formatSeconds(elapsed))
            if (elapsed == markSeconds) markAction?.run()
            handler.postDelayed(this, 1000)
        }
    }

    fun start() {
        if (running) return
        running = true
        handler.postDelayed(tick, 1000)
    }

    fun stop() {
        running = false
        handler.removeCallbacks(tick)
    }

    fun release() {
        stop()
    }
}

class StopwatchBuilder {
    private var markSeconds = -1L
    private var markAction: Action? = null
    private var tickListener: TimeTickListener? = null

    /** The shown format; times are always shown as HH:MM:SS. */
    fun startFormat(format: String) = this

    fun actionWhen(time: Long, unit: TimeUnit, action: Action) = apply {
        markSeconds = unit.toSeconds(time)
        markAction = action
    }

    fun onTick(listener: TimeTickListener) = apply { tickListener = listener }

    fun build() = Stopwatch(markSeconds, markAction, tickListener)
}
