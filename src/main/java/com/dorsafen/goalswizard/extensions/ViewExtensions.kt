package com.dorsafen.goalswizard.extensions

import android.transition.TransitionManager
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.core.view.children
import androidx.core.view.isVisible
import com.google.android.material.appbar.AppBarLayout

/** A section counts as expanded while it is shown. */
val View.isExpanded: Boolean
    get() = isVisible

@JvmName("isExpandedView")
fun View.isExpanded(): Boolean = isExpanded

/**
 * Opens the section with [id] inside this view when it is closed and closes it when it is open,
 * animating the change.
 */
fun View.collapse(id: Int) {
    val section = findViewById<View>(id) ?: return
    (this as? ViewGroup)?.let { TransitionManager.beginDelayedTransition(it) }
    section.isVisible = !section.isVisible
}

private fun View.findToolbar(): Toolbar? = when (this) {
    is Toolbar -> this
    is ViewGroup -> children.firstNotNullOfOrNull { it.findToolbar() }
    else -> null
}

/** Shows [title] on the app bar's toolbar; with [expanded] the app bar opens. */
fun AppBarLayout.setTitle(title: CharSequence, expanded: Boolean) {
    findToolbar()?.title = title
    if (expanded) setExpanded(true, true)
}

/** Shows the string [titleId] on the app bar's toolbar and returns it. */
fun AppBarLayout.setTitle(titleId: Int, expanded: Boolean): CharSequence {
    val title = context.getText(titleId)
    setTitle(title, expanded)
    return title
}

fun AppBarLayout.setSubtitle(subtitle: CharSequence?) {
    findToolbar()?.subtitle = subtitle
}

/** Shows the string [subtitleId] under the app bar's title and returns it. */
fun AppBarLayout.setSubtitle(subtitleId: Int): CharSequence {
    val subtitle = context.getText(subtitleId)
    setSubtitle(subtitle)
    return subtitle
}
