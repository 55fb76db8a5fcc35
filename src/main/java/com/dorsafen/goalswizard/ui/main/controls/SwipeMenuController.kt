package com.dorsafen.goalswizard.ui.main.controls

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.PopupMenu

/**
 * The actions of a swiped row, opened beside it; the one chosen goes to onClick.
 */
class SwipeMenuController(private val context: Context, private val items: List<MenuItem>) {

    class MenuItem(val id: Int, val title: String)

    fun show(anchor: View, onClick: (MenuItem) -> Unit) {
        PopupMenu(context, anchor, Gravity.END).apply {
            items.forEach { menu.add(0, it.id, 0, it.title) }
            setOnMenuItemClickListener { item ->
                items.firstOrNull { it.id == item.itemId }?.let(onClick)
                true
            }
            show()
        }
    }
}
