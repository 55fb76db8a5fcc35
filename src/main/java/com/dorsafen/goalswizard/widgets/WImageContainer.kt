package com.dorsafen.goalswizard.widgets

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/** The picture box of a note row: the picture, and over it the "show more" sign while the box is folded. */
class WImageContainer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /** The box shows the whole picture (activated) or the folded strip. */
    fun buttonEnable(enable: Boolean) {
        isActivated = enable
    }
}
