package com.dorsafen.goalswizard.utils

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

/** Outlines a card as a rectangle with rounded corners of [radius], so its shadow follows the corners. */
class CardViewOutlineProvider(private val radius: Float) : ViewOutlineProvider() {

    override fun getOutline(view: View, outline: Outline) {
        outline.setRoundRect(0, 0, view.width, view.height, radius)
    }
}
