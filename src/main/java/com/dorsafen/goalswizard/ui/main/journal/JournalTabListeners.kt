package com.dorsafen.goalswizard.ui.main.journal

import android.view.View
import android.view.ViewTreeObserver
import androidx.recyclerview.widget.RecyclerView
import com.dorsafen.goalswizard.dialogs.standarddialog.StandardDialogListener
import com.dorsafen.goalswizard.ui.main.journal.lists.CloseMenuDialogListener
import com.dorsafen.goalswizard.ui.main.sendprint.SendPrintManager
import com.dorsafen.goalswizard.wizard.database.models.Note
import com.dorsafen.goalswizard.wizard.database.models.SWList
import com.dorsafen.goalswizard.wizard.database.models.SWListItem

/** The swipe menu's delete of a note, once confirmed; the swiped row is redrawn either way. */
internal class DeleteNoteListener(private val fragment: JournalTabFragment, private val note: Note) : StandardDialogListener {
    override fun delete(isDelete: Boolean) {
        if (isDelete) fragment.noteListViewModel.delete(note)
        fragment.noteAdapter?.notifyDataSetChanged()
    }
}

/** The swipe menu's delete of a list, once confirmed. */
internal class DeleteListsListener(private val fragment: JournalTabFragment, private val swList: SWList) : StandardDialogListener {
    override fun delete(isDelete: Boolean) {
        if (isDelete) fragment.listsListViewModel.deleteLists(swList)
        fragment.listsAdapter?.notifyDataSetChanged()
    }
}

/** The swipe menu's delete of a list item, once confirmed. */
internal class DeleteListItemListener(private val fragment: JournalTabFragment, private val swListItem: SWListItem) : StandardDialogListener {
    override fun delete(isDelete: Boolean) {
        if (isDelete) fragment.listsListViewModel.deleteListsItem(swListItem)
        fragment.listsAdapter?.notifyDataSetChanged()
    }
}

/** The context menu's delete of a list, once confirmed; the adapter the menu came from is redrawn. */
internal class DeleteObjectListener(
    private val fragment: JournalTabFragment,
    private val swList: SWList,
    private val adapter: RecyclerView.Adapter<*>
) : StandardDialogListener {
    override fun delete(isDelete: Boolean) {
        if (isDelete) fragment.listsListViewModel.deleteLists(swList)
        adapter.notifyDataSetChanged()
    }
}

/** The context menu closed without a choice: the swiped row is drawn closed again. */
internal class ContextMenuCloseListener(private val adapter: RecyclerView.Adapter<*>) : CloseMenuDialogListener {
    override fun onClose() {
        adapter.notifyDataSetChanged()
    }
}

/**
 * Hands the whole page to send/print once the off-screen copy of the list is laid out at the size of the list shown.
 * A selected note was already handed over as its own row.
 */
internal class ShareViewGlobalLayoutListener(
    private val callback: SendPrintManager.ViewCallback,
    private val fragment: JournalTabFragment
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        val binding = fragment.binding
        val tempRv = binding.shareRecyclerViewJournal.tempRv
        tempRv.viewTreeObserver.removeOnGlobalLayoutListener(this)
        if (fragment.noteToShare != null) return
        tempRv.measure(
            View.MeasureSpec.makeMeasureSpec(binding.rvJournals.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(binding.rvJournals.height, View.MeasureSpec.EXACTLY)
        )
        tempRv.layout(0, 0, tempRv.measuredWidth, tempRv.measuredHeight)
        callback.onResult(tempRv)
    }
}
