/*
 * Adapts a ValueAnimator update listener so each animation frame passes the held card and the
 * animator to animateCardUpdate.
 */
package com.dorsafen.goalswizard.ui

import android.animation.ValueAnimator
import com.google.android.material.card.MaterialCardView

class ExtensionsKtLambda2(
    val view: MaterialCardView,
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        animateCardUpdate(view, animation)
    }
}
