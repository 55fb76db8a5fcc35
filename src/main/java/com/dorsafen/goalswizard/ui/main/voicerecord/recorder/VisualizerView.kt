/*
 * Keeps a rolling list of level readings and draws each one as a vertical bar centred on the
 * middle line, stepping left from the right edge. addAmplitude trims the list and redraws it.
 */
package com.dorsafen.goalswizard.ui.main.voicerecord.recorder

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/** Draws the levels of the record being made, newest on the right. */
class VisualizerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    private val amplitudes = mutableListOf<Int>()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeWidth = 4f; color = 0xFF607D8B.toInt() }

    fun addAmplitude(amplitude: Int) {
        amplitudes.add(amplitude)
        // This is how many bars fit at LINE_STEP pixels apiece, e.g. a 300 px wide view keeps 50.
        // Before layout the width is 0, so max is 0 and nothing is trimmed.
        val max = width / LINE_STEP
        while (max > 0 && amplitudes.size > max) amplitudes.removeAt(0)
        invalidate()
    }

    fun clear() {
        amplitudes.clear()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val middle = height / 2f
        var x = width.toFloat()
        for (i in amplitudes.indices.reversed()) {
            // A reading equal to MAX_AMPLITUDE reaches both edges, filling the full height; a
            // reading of 0 draws a bar of no length.
            val half = amplitudes[i].toFloat() / MAX_AMPLITUDE * middle
            canvas.drawLine(x, middle - half, x, middle + half, paint)
            x -= LINE_STEP
        }
    }

    companion object {
        private const val LINE_STEP = 6
        private const val MAX_AMPLITUDE = 32767f
    }
}
