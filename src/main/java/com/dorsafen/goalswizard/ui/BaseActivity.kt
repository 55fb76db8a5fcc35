package com.dorsafen.goalswizard.ui

import android.content.Context
import android.os.Bundle
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory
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

    override fun onCreate(savedInstanceState: Bundle?) {
        // A screen whose class is not in the build yet opens empty instead of stopping the app.
        supportFragmentManager.fragmentFactory = object : FragmentFactory() {
            override fun instantiate(classLoader: ClassLoader, className: String): Fragment = try {
                super.instantiate(classLoader, className)
            } catch (e: Fragment.InstantiationException) {
                Fragment()
            }
        }
        super.onCreate(savedInstanceState)
    }

    open fun getToolbarView(): WToolbar? = null

    open fun getAppBarView(): AppBarLayout? = null

    open fun getAppBarLeftView(): LinearLayout? = null

    open fun getAppBarRightView(): LinearLayout? = null
}
