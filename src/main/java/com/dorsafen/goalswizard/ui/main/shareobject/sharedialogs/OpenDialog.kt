/*
 * Holds the registered activity only through a weak reference, so the activity can still be
 * collected. A share dialog opens only while that activity is alive and not finishing; otherwise
 * the call returns without showing anything.
 */
package com.dorsafen.goalswizard.ui.main.shareobject.sharedialogs

import androidx.fragment.app.FragmentActivity
import java.lang.ref.WeakReference
import com.dorsafen.goalswizard.wizard.IShareObject

/** Opens an item's share dialog over the main activity, which registers itself at start. */
object OpenDialog {

    private var activity: WeakReference<FragmentActivity>? = null

    fun initActivity(activity: FragmentActivity) {
        this.activity = WeakReference(activity)
    }

    fun openShareItemDialog(any: IShareObject, listener: ShareItemDialog.ShareItemClickListener) {
        val activity = activity?.get()?.takeIf { !it.isFinishing && !it.isDestroyed } ?: return
        ShareItemDialog(any, listener).show(activity.supportFragmentManager, "ShareItemDialog")
    }
}
