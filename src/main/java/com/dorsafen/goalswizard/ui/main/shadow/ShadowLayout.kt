package com.dorsafen.goalswizard.ui.main.shadow

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/** The shadow behind a closed list card; the lists screen only shows or hides it. */
class ShadowLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr)
