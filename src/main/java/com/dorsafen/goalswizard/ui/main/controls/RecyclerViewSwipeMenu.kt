package com.dorsafen.goalswizard.ui.main.controls

import android.content.Context
import android.view.Gravity
import android.view.MenuItem
import android.view.MotionEvent
import android.widget.PopupMenu
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Swipe a row to the left to get its actions: the adapter (a Callback) names the menu resource of
 * each row, 0 for none. The row springs back and the actions open beside it; a chosen action goes
 * to the click listener with the row's position. A touch elsewhere on the screen (onActionDown)
 * closes them.
 */
class RecyclerViewSwipeMenu(context: Context?, private val recyclerView: RecyclerView) :
    ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

    interface Callback {
        fun getMenuForPosition(position: Int): Int
    }

    private val context: Context = context ?: recyclerView.context
    private var listener: ((MenuItem, Int) -> Unit)? = null
    private var openMenu: PopupMenu? = null

    fun setOnClickListener(listener: (MenuItem, Int) -> Unit) {
        this.listener = listener
    }

    /**
     * A touch that reaches the screen, not the open actions: they close.
     */
    fun onActionDown(event: MotionEvent) {
        openMenu?.dismiss()
        openMenu = null
    }

    private fun menuFor(position: Int): Int {
        if (position == RecyclerView.NO_POSITION) return 0
        return (recyclerView.adapter as? Callback)?.getMenuForPosition(position) ?: 0
    }

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        val swipeFlags = if (menuFor(viewHolder.bindingAdapterPosition) != 0) ItemTouchHelper.LEFT else 0
        return makeMovementFlags(0, swipeFlags)
    }

    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean = false

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        val position = viewHolder.bindingAdapterPosition
        val menuRes = menuFor(position)
        recyclerView.adapter?.notifyItemChanged(position)
        if (menuRes == 0) return

        openMenu?.dismiss()
        openMenu = PopupMenu(context, viewHolder.itemView, Gravity.END).also { popup ->
            popup.menuInflater.inflate(menuRes, popup.menu)
            popup.setOnMenuItemClickListener { item ->
                listener?.invoke(item, position)
                true
            }
            popup.setOnDismissListener { if (openMenu === popup) openMenu = null }
            popup.show()
        }
    }
}
