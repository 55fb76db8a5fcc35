// Stand-in for com.tbuonomo:dotsindicator (SpringDotsIndicator), which is not served here: only the
// members the app calls. It shows no dots; it only remembers the pager it follows.
package com.tbuonomo.viewpagerdotsindicator

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import androidx.viewpager2.widget.ViewPager2

class SpringDotsIndicator @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private var viewPager2: ViewPager2? = null

    fun setViewPager2(viewPager2: ViewPager2) {
        this.viewPager2 = viewPager2
    }
}
