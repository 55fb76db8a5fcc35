package com.dorsafen.goalswizard.ui.main.controls

import android.content.Context
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.dorsafen.goalswizard.R

/**
 * Swipe a row to the left to get its Delete action (menu item id 1); the row springs back and the
 * choice goes to onSwipeMenuClickListener with the row's position.
 */
class SwipeController(
    context: Context,
    private val onSwipeMenuClickListener: (SwipeMenuController.MenuItem, Int) -> Unit
) : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

    private val menuController = SwipeMenuController(
        context,
        listOf(SwipeMenuController.MenuItem(1, context.getString(R.string.delete)))
    )

    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean = false

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        val position = viewHolder.bindingAdapterPosition
        if (position == RecyclerView.NO_POSITION) return
        viewHolder.bindingAdapter?.notifyItemChanged(position)
        menuController.show(viewHolder.itemView) { onSwipeMenuClickListener(it, position) }
    }
}
