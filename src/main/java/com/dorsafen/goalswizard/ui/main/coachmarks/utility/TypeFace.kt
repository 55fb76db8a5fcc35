package com.dorsafen.goalswizard.ui.main.coachmarks.utility

import android.graphics.Typeface

/** The style of a coach mark's text. */
enum class TypeFace(val style: Int) {
    NORMAL(Typeface.NORMAL),
    ITALIC(Typeface.ITALIC)
}
