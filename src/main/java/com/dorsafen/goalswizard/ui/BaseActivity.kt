package com.dorsafen.goalswizard.ui

import android.content.Context
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.dorsafen.goalswizard.language.LocaleManager
import com.dorsafen.goalswizard.widgets.WToolbar
import com.google.android.material.appbar.AppBarLayout

/**
 * The app's activities: in the picked language, and with the app bar their fragments set titles and menus on
 * (null where an activity has none).
 */
abstract class BaseActivity : AppCompatActivity() {

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleManager.wrapContext(newBase))
    }

    open fun getToolbarView(): WToolbar? = null

    open fun getAppBarView(): AppBarLayout? = null

    open fun getAppBarLeftView(): LinearLayout? = null

    open fun getAppBarRightView(): LinearLayout? = null
}
