package com.dorsafen.goalswizard.widgets

import android.content.Context
import android.util.AttributeSet
import androidx.viewpager.widget.ViewPager

/** The app's ViewPager, used where a screen pages between lists (the Activities tab's To-do / Recurring pages). */
class WViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs)
