/*
 * ItemTouchHelper drives the flow. getMovementFlags asks the contract, row by row, whether a drag
 * may start. onMove checks both positions and the contract before passing the move on.
 * onSelectedChanged and clearView bracket each drag with onRowSelected and onRowClear.
 */
package com.dorsafen.goalswizard.ui.main.controls

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Long-press drag to reorder the rows of a list. The adapter decides which rows may be picked up
 * and where they may land, moves them, and is told when a drag starts and ends (to save the new
 * order).
 */
class ItemMoveCallback(private val adapter: ItemTouchHelperContract) : ItemTouchHelper.Callback() {

    /**
     * Only onRowMoved and onRowClear must be implemented; the defaults allow every drag and every
     * move.
     */
    interface ItemTouchHelperContract {
        fun onRowMoved(fromPosition: Int, toPosition: Int)

        fun onRowClear(myViewHolder: RecyclerView.ViewHolder)

        fun onRowSelected(myViewHolder: RecyclerView.ViewHolder) {}

        fun onRowDragEnabled(myViewHolder: RecyclerView.ViewHolder): Boolean = true

        fun onRowMoveAllowed(
            fromPosition: Int,
            toPosition: Int,
            targetViewHolder: RecyclerView.ViewHolder,
            viewHolder: RecyclerView.ViewHolder
        ): Boolean = true
    }

    override fun isLongPressDragEnabled(): Boolean = true

    override fun isItemViewSwipeEnabled(): Boolean = false

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        // A row the contract refuses gets no drag directions, so a long press on it does nothing.
        val dragFlags = if (adapter.onRowDragEnabled(viewHolder)) {
            ItemTouchHelper.UP or ItemTouchHelper.DOWN
        } else {
            0
        }
        // No swipe directions, in line with isItemViewSwipeEnabled returning false.
        return makeMovementFlags(dragFlags, 0)
    }

    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean {
        val fromPosition = viewHolder.bindingAdapterPosition
        val toPosition = target.bindingAdapterPosition
        // A row being removed or not yet bound reports NO_POSITION; such a move is refused.
        if (fromPosition == RecyclerView.NO_POSITION || toPosition == RecyclerView.NO_POSITION) return false
        if (!adapter.onRowMoveAllowed(fromPosition, toPosition, target, viewHolder)) return false
        // Returning true tells ItemTouchHelper the row has moved, so onRowMoved is expected to
        // move the item in the data and notify the adapter itself.
        adapter.onRowMoved(fromPosition, toPosition)
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        // The end of a drag arrives as IDLE with a null holder, so only the start of a drag
        // reaches onRowSelected.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder != null) {
            adapter.onRowSelected(viewHolder)
        }
        super.onSelectedChanged(viewHolder, actionState)
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        // Runs once the drag is over and the row has settled, after each drag.
        super.clearView(recyclerView, viewHolder)
        adapter.onRowClear(viewHolder)
    }
}
