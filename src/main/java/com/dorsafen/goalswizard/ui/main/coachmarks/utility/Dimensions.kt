package com.dorsafen.goalswizard.ui.main.coachmarks.utility

import android.content.Context

/** dp in pixels on this screen. */
@JvmName("contextDpToPx")
fun Context.dpToPx(dp: Int): Float = dp * resources.displayMetrics.density

fun dpToPx(context: Context, dp: Int): Float = context.dpToPx(dp)
