/*
 * Displays a flat, mixed list of journal lists, their items and an "add item" input row in one
 * RecyclerView. Each entry of `values` is a pair whose first value is the view type and whose
 * second is the bound object, and every holder reads its own entry by position. Expanding or
 * collapsing a list flips `visible` on the shared model objects and records the list in
 * `swListVisible`, which `setData` copies onto each new batch of data. Renames, completion toggles
 * and new items go to `journalListsClickListener`. Drag reordering runs through
 * `onRowDragEnabled`, `onRowMoveAllowed`, `onRowMoved` and finally `onRowClear`, which reports the
 * new order.
 */
package com.dorsafen.goalswizard.ui.main.journal.lists

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.text.InputType
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.recyclerview.widget.RecyclerView
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.ListItemChildListsBinding
import com.dorsafen.goalswizard.databinding.ListItemListsAddItemBinding
import com.dorsafen.goalswizard.databinding.ListItemListsBinding
import com.dorsafen.goalswizard.ui.hideKeyboard
import com.dorsafen.goalswizard.ui.main.coachmarks.CoachMarkController
import com.dorsafen.goalswizard.ui.main.coachmarks.CoachMarkModel
import com.dorsafen.goalswizard.ui.main.coachmarks.Page
import com.dorsafen.goalswizard.ui.main.coachmarks.getViewPosition
import com.dorsafen.goalswizard.ui.main.controls.ItemMoveCallback
import com.dorsafen.goalswizard.ui.main.controls.RecyclerViewSwipeMenu
import com.dorsafen.goalswizard.ui.main.shadow.ShadowLayout
import com.dorsafen.goalswizard.ui.main.shareobject.sharedialogs.OpenDialog
import com.dorsafen.goalswizard.ui.main.shareobject.sharedialogs.ShareItemDialog
import com.dorsafen.goalswizard.wizard.database.models.DataModel
import com.dorsafen.goalswizard.wizard.database.models.PriorityType
import com.dorsafen.goalswizard.wizard.database.models.SWList
import com.dorsafen.goalswizard.wizard.database.models.SWListItem
import java.util.Collections

/**
 * `values` may be null until data is set, and every reader falls back to empty or zero in that
 * case. Holders mutate the model objects in it directly, so edits are seen by every row that holds
 * the same instance.
 */
class ListsAdapter(
    private val context: Context,
    private var values: MutableList<Pair<Int, Any>>?,
    private val journalListsClickListener: JournalListsClickListener,
    private var tabPosition: Int,
    private val shareItemListener: ShareItemDialog.ShareItemClickListener,
) :
    RecyclerView.Adapter<ListsAdapter.BaseViewHolderList>(), ItemMoveCallback.ItemTouchHelperContract,
    RecyclerViewSwipeMenu.Callback {

    // Lists whose expanded state was toggled by the user, reapplied when new data arrives
    private val swListVisible: MutableList<SWList> = ArrayList()

    /**
     * These codes are stored as the first value of each pair and are returned unchanged by
     * getItemViewType.
     */
    companion object {
        const val VIEW_TYPE_LISTS = 1
        const val VIEW_TYPE_CHILD_LISTS = 2
        // An ADD_ITEM row carries its owning SWList as the second value, so code that looks for
        // list headers must also check the first value to tell a header apart from an add row.
        const val ADD_ITEM = 3
    }

    /**
     * Each holder binds itself from `values` by position, so an entry whose object does not match
     * its view type fails the cast in onBind.
     */
    abstract class BaseViewHolderList(view: View) : RecyclerView.ViewHolder(view) {
        abstract fun onBind(position: Int)
    }

    interface OnClickListener {
        fun onClick(dataModel: DataModel)
    }

    /**
     * Any view type other than 1 or 2 gets an add-item holder, including 3 and the -1 that
     * getItemViewType returns for a missing position.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolderList {
        val inflater = LayoutInflater.from(parent.context)
        val viewHolder =
            when (viewType) {
                VIEW_TYPE_LISTS -> {
                    val binding =
                        ListItemListsBinding.inflate(LayoutInflater.from(parent.context), parent, false)
                    ViewHolderLists(binding)
                }
                VIEW_TYPE_CHILD_LISTS -> {
                    val binding =
                        ListItemChildListsBinding.inflate(LayoutInflater.from(parent.context), parent, false)
                    ViewHolderListsChild(binding)
                }
                else -> {
                    val binding =
                        ListItemListsAddItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
                    ViewHolderAddItem(binding)
                }
            }
        return viewHolder
    }

    override fun onBindViewHolder(holder: BaseViewHolderList, position: Int) {
        holder.onBind(position)
    }

    override fun getItemCount(): Int {
        return values?.size ?: 0
    }

    /**
     * This returns -1 when `values` is null, empty or shorter than the position.
     */
    override fun getItemViewType(position: Int): Int {
        if (values?.isNotEmpty() == true) {
            if (values!!.size > position) {
                val pairValue = values!![position]
                return pairValue.first
            }
        }
        return -1
    }

    /**
     * Holder for a list header row, which shows the name, a completion count, a sharing badge and
     * the expand and add controls.
     */
    inner class ViewHolderLists(
        private val binding: ListItemListsBinding,
    ) : BaseViewHolderList(binding.root) {

        private val labelListName: TextView = binding.labelListName
        private val labelChildCount: TextView = binding.labelChildListCount
        private val actionAddChild: ImageView = binding.actionAddChildList
        private val actionOpenChildList: ImageView = binding.actionArrowOpenChildList
        private val listItemStatus: TextView = binding.listStatus
        private val listsContainer: ConstraintLayout = binding.listsContainer
        private val shadowLayoutOutside: ShadowLayout = binding.shadowLayoutOutsideLists
        private val shadowLayoutInside: ShadowLayout = binding.shadowLayoutInsideLists
        private val shadowViewLists: View = binding.shadowViewLists

        override fun onBind(position: Int) {
            val list = values?.get(position)?.second as SWList
            labelListName.text = list.name

            // Color.parseColor throws on a malformed color string. The exception is swallowed, so
            // a recycled view keeps whatever text color it had before.
            try {
                labelListName.setTextColor(Color.parseColor(list.color))
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // This counts only items whose status is exactly "Completed". For example, 2 completed
            // items out of 5 gives the label "2/5".
            var totalItemCount = 0
            list.listItem.forEach {
                if (it.status == "Completed") {
                    totalItemCount++
                }
            }
            labelChildCount.text = totalItemCount.toString() + "/" + list.listItem.size.toString()

            itemVisible(list.visible, list)
            // This runs after itemVisible and overrides the visibility it set, so the add button
            // ends up shown for every editable list, whether it is expanded or not.
            actionAddChild.visibility = if (list.isReadOnly) View.GONE else View.VISIBLE

            // The add button marks the matching ADD_ITEM entry's list with hasFocus, so the rebind
            // it triggers makes the add row take focus and open the keyboard. It then toggles
            // expansion, which means that on an already expanded list it collapses it.
            actionAddChild.setOnClickListener {
                values?.forEach {
                    if (it.second is SWList) {
                        if ((it.second as SWList).objectId == list.objectId && it.first == ADD_ITEM) {
                            (it.second as SWList).hasFocus = true
                        }
                    }
                }
                openChildList(list)
            }
            actionOpenChildList.setOnClickListener {
                openChildList(list)
            }

            // Tapping the row opens the editor only for lists that are not read-only.
            itemView.setOnClickListener {
                if (!list.isReadOnly) {
                    journalListsClickListener.editLists(list)
                }
            }
            bindListAccess(list)
            // Coach marks are registered only for the first row, and only while the selected tab
            // index is 2.
            if (position == 0 && tabPosition == 2) {
                CoachMarkController.coachMarkViewList(
                    CoachMarkModel(
                        actionAddChild,
                        itemView.context.getString(R.string.add_an_item),
                        getViewPosition("JLF_RV_ITEM_PLUS"),
                        Page.PageNames.JournalFragment
                    )
                )
                CoachMarkController.coachMarkViewList(
                    CoachMarkModel(
                        actionOpenChildList,
                        itemView.context.getString(R.string.expand_list),
                        getViewPosition("JLF_RV_ITEM_ARROW"),
                        Page.PageNames.JournalFragment
                    )
                )
                CoachMarkController.coachMarkViewList(
                    CoachMarkModel(
                        itemView,
                        itemView.context.getString(R.string.open_list),
                        getViewPosition("JLF_RV_ITEM"),
                        Page.PageNames.JournalFragment
                    )
                )
            }
        }


        /**
         * The new state is the opposite of the tapped list's current state. Every SWList entry
         * with the same objectId gets it, which covers both the header and its add row, and so
         * does every item whose listId matches. The whole data set is then refreshed because the
         * item rows change height.
         */
        private fun openChildList(value: SWList) {
            val isOpen = !value.visible
            values?.forEach { listValue ->
                if (listValue.second is SWList) {
                    if ((value.objectId == (listValue.second as SWList).objectId)) {
                        (listValue.second as SWList).visible = isOpen
                    }
                }
            }
            values?.forEach { listValue ->
                if (listValue.second is SWListItem) {
                    if ((value.objectId == (listValue.second as SWListItem).listId)) {
                        (listValue.second as SWListItem).visible = isOpen
                    }
                }
            }
            itemVisible(isOpen, value)
            changeItemVisibility(value)
            this@ListsAdapter.notifyDataSetChanged()
        }

        /**
         * The list keeps one entry per objectId. The flag is copied onto an existing entry;
         * otherwise the model object itself is stored. Its `visible` has already been flipped by
         * openChildList's loop, so the stored state is the new one.
         */
        private fun changeItemVisibility(swList: SWList) {
            var isExist = false
            swListVisible.forEach {
                if (it.objectId == swList.objectId) {
                    it.visible = swList.visible
                    isExist = true
                }
            }
            if (!isExist) {
                swListVisible.add(swList)
            }
        }

        /**
         * When open, the header gets a down arrow, hides its shadows and uses a background rounded
         * only at the top so the items below join it. When closed, it gets a right arrow, a fully
         * rounded background and its shadows. Read-only lists use separate drawables, and a null
         * list counts as editable.
         */
        private fun itemVisible(isOpen: Boolean, swList: SWList?) {
            val isReadOnly = swList?.isReadOnly ?: false
            if (isOpen) {

                actionOpenChildList.setImageResource(R.drawable.ic_arrow_down)
                actionAddChild.visibility = View.GONE

                listsContainer.background =
                    ContextCompat.getDrawable(
                        itemView.context,
                        if (isReadOnly) R.drawable.list_background_corners_top_read_only else R.drawable.list_background_corners_top
                    )
            } else {
                actionOpenChildList.setImageResource(R.drawable.ic_arrow_right_lists)
                actionAddChild.visibility = View.VISIBLE
                listsContainer.background =
                    ContextCompat.getDrawable(
                        itemView.context,
                        if (isReadOnly) R.drawable.list_adapter_item_corner_background_read_only else R.drawable.list_adapter_item_corner_background
                    )
            }

            shadowViewLists.visibility = if (isOpen) View.GONE else View.VISIBLE
            shadowLayoutOutside.visibility = if (isOpen) View.GONE else View.VISIBLE
            shadowLayoutInside.visibility = if (isOpen) View.GONE else View.VISIBLE
        }

        /**
         * The first matching flag wins. Read-only shows "shared"; owner together with
         * shared-with-me shows "assigned"; collaborator and shared-by-me come next. Anything else
         * hides the badge. So a read-only list that is also collaborated on still shows only
         * "shared".
         */
        private fun bindListAccess(swList: SWList) {
            listItemStatus.visibility = View.VISIBLE
            if (swList.isReadOnly) {
                listItemStatus.text = itemView.context.getString(R.string.shared)
                listItemStatus.setBackgroundTintList(
                    ContextCompat.getColorStateList(
                        itemView.context,
                        R.color.mystic
                    )
                )
            } else if (swList.isOwner && swList.isSharedWithMe) {

                listItemStatus.text = itemView.context.getString(R.string.assigned)
                listItemStatus.setBackgroundTintList(
                    ContextCompat.getColorStateList(
                        itemView.context,
                        R.color.scotch_mist
                    )
                )
            } else if (swList.isCollaborator) {

                listItemStatus.text = itemView.context.getString(R.string.collaborating)
                listItemStatus.setBackgroundTintList(
                    ContextCompat.getColorStateList(
                        itemView.context,
                        R.color.mabel
                    )
                )
            } else if (swList.isSharedByMe) {

                listItemStatus.text = itemView.context.getString(R.string.owner)
                listItemStatus.setBackgroundTintList(
                    ContextCompat.getColorStateList(
                        itemView.context,
                        R.color.mabel
                    )
                )
            } else {
                listItemStatus.visibility = View.GONE
            }
            listItemStatus.setOnClickListener {
                OpenDialog.openShareItemDialog(
                    swList,
                    shareItemListener
                )
            }
        }
    }

    /**
     * Holder for one item inside an expanded list. It supports inline renaming, a completion
     * checkbox, a priority icon and a reminder time.
     */
    inner class ViewHolderListsChild(
        private val binding: ListItemChildListsBinding,
    ) : BaseViewHolderList(binding.root) {

        private val listItemChildListsContainer: ConstraintLayout =
            binding.listItemChildListsContainer
        private val actionListChildComplete: ImageButton = binding.actionListChildComplete
        private val actionListChildCompleteBackground: TextView = binding.actionListChildCompleteBackground
        private val labelChildComplete: ImageView = binding.labelChildComplete
        private val labelListChildName: EditText = binding.labelListItemChildName
        private val labelListChildNote: TextView = binding.labelListChildNote
        private val actionListChildPriority: ImageView = binding.actionListChildPriority
        private val listChildTimeContainer: ConstraintLayout = binding.listChildTimeContainer
        private val labelListChildTime: TextView = binding.labelListChildTime
        private val actionEditListItem: ImageView = binding.actionEditListItem

        override fun onBind(position: Int) {
            // The parent is the first SWList entry whose objectId equals the item's listId. If no
            // such entry exists, the cast of null to SWList throws, so every item needs its list
            // present in `values`.
            val listItem = values?.get(position)?.second as SWListItem
            val parentItem = values?.find {
                it.second is SWList && (it.second as SWList).objectId == listItem.listId
            }?.second as SWList
            // A hidden item gets GONE and zero height so a collapsed list leaves no gap. Visible
            // items get wrap_content back, because recycled holders keep the last layout params
            // they were given.
            itemView.visibility = if (listItem.visible) View.VISIBLE else View.GONE
            val layoutParams = itemView.layoutParams
            layoutParams.height = if (listItem.visible) RecyclerView.LayoutParams.WRAP_CONTENT else 0
            itemView.layoutParams = layoutParams
            var color = ContextCompat.getColor(itemView.context, R.color.black)
            try {
                color = Color.parseColor(listItem.color)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Done as the IME action on a plain text input makes Enter fire the editor action
            // below instead of inserting a newline.
            labelListChildName.setImeOptions(EditorInfo.IME_ACTION_DONE);
            labelListChildName.setRawInputType(InputType.TYPE_CLASS_TEXT);
            labelListChildName.hint = listItem.name
            labelListChildName.setText(listItem.name)
            labelChildComplete.visibility =
                if (listItem.status == "Completed" && !parentItem.isReadOnly) View.VISIBLE else View.GONE

            // The strike-through flag is set or cleared on every bind because a recycled view
            // keeps the paint flags from its previous row.
            labelListChildName.paintFlags =
                if (listItem.status == "Completed") labelListChildName.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                else labelListChildName.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()

            labelListChildName.setHintTextColor(
                ContextCompat.getColor(
                    itemView.context,
                    if (listItem.status == "Completed") R.color.bali_hai else R.color.text_color
                )
            )

            actionListChildComplete.visibility =
                if (!parentItem.isReadOnly) View.VISIBLE else View.GONE
            actionListChildComplete.setImageDrawable(
                changeDrawableColor(
                    itemView.context,
                    R.drawable.ic_checkbox_red,
                    if (listItem.status == "Completed") ContextCompat.getColor(
                        itemView.context,
                        R.color.bali_hai
                    ) else color
                )
            )
            actionListChildCompleteBackground.visibility =
                if (!parentItem.isReadOnly) View.VISIBLE else View.GONE
            // An alpha of 10 out of 255 gives a faint wash of the item color behind the checkbox.
            // Completed items get a transparent background instead.
            actionListChildCompleteBackground.setBackground(
                changeDrawableColor(
                    itemView.context,
                    R.drawable.lists_item_checkbox_background,
                    if (listItem.status == "Completed") Color.TRANSPARENT else ColorUtils.setAlphaComponent(color, 10)
                )
            )

            // While the field has focus, the edit button shows and the hint turns bali_hai. On
            // losing focus, the hint goes back to the item's own color, and a parse failure is
            // caught.
            labelListChildName.setOnFocusChangeListener { view, b ->
                try {
                    actionEditListItem.visibility = if (b) View.VISIBLE else View.GONE
                    labelListChildName.setHintTextColor(
                        if (b) ContextCompat.getColor(
                            itemView.context,
                            R.color.bali_hai
                        ) else Color.parseColor(
                            listItem.color
                        )
                    )
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
            }

            labelListChildName.isEnabled = !parentItem.isReadOnly

            // Either the Enter key or the Done action commits the edit. The item is renamed and
            // saved only if the text is non-empty and differs from the current name. In every case
            // the keyboard is hidden, focus is cleared and all rows rebind. Returning false
            // reports the action as not consumed.
            labelListChildName.setOnEditorActionListener { v, i, e ->
                if ((e != null && e.keyCode == KeyEvent.KEYCODE_ENTER) || i == EditorInfo.IME_ACTION_DONE) {
                    val text = labelListChildName.text.toString()
                    if (text.isNotEmpty() && listItem.name != text) {
                        journalListsClickListener.selectedAddItem(null)
                        if (context is Activity) {
                            hideKeyboard(context)
                        }
                        listItem.name = text
                        journalListsClickListener.saveListItem(listItem)
                        labelListChildName.setText(text)
                        labelListChildName.hint = text
                    }
                }
                if (context is Activity) {
                    hideKeyboard(context)
                }
                labelListChildName.clearFocus()
                notifyDataSetChanged()
                false
            }

            // The status alternates between "Completed" and "none". The change is saved through
            // the listener and every row is rebound.
            actionListChildComplete.setOnClickListener {
                if (!parentItem.isReadOnly) {
                    listItem.status = if (listItem.status == "Completed") {
                        "none"
                    } else {
                        "Completed"
                    }
                    journalListsClickListener.saveListItem(listItem)
                    notifyDataSetChanged()
                }
            }

            labelListChildNote.visibility =
                if (listItem.note.isNotEmpty()) View.VISIBLE else View.GONE
            labelListChildNote.text = if (listItem.note.isNotEmpty()) listItem.note else ""

            // Any other priority level maps to resource 0, which leaves the icon empty.
            val icPriorityRes = when (listItem.priorityLevel) {
                PriorityType.Normal -> R.drawable.ic_normal
                PriorityType.High -> R.drawable.ic_high
                PriorityType.Highest -> R.drawable.ic_highest
                else -> 0
            }
            actionListChildPriority.setImageResource(icPriorityRes)
            val reminderTime = listItem.reminderTime
            // The time shows only when reminderTime is non-empty and reminderDate is set.
            val isTimeVisible = !reminderTime.isNullOrEmpty() && listItem.reminderDate != null
            listChildTimeContainer.visibility = if (isTimeVisible) View.VISIBLE else View.GONE
            labelListChildTime.text = if (isTimeVisible) listItem.getTime(itemView.context) else ""

            // The item gets square corners when the next row is another item, so the two join.
            // Otherwise, such as when the next row is an add row, a header or nothing at all, it
            // gets a rounded bottom. For example, an item at 4 followed by an ADD_ITEM row at 5
            // gets the rounded background.
            val isAddItem =
                if ((values?.size ?: 0 > (position + 1))) values?.get(position + 1)?.first == VIEW_TYPE_CHILD_LISTS else false
            listItemChildListsContainer.background = ContextCompat.getDrawable(
                itemView.context, if (isAddItem)
                    R.drawable.no_radius_item_background else R.drawable.list_background_corners_bottom
            )
            actionEditListItem.setOnClickListener {
                journalListsClickListener.editListItem(listItem)
            }
        }
    }

    /**
     * Holder for the input row that adds a new item to the list it carries.
     */
    inner class ViewHolderAddItem(
        private val binding: ListItemListsAddItemBinding,
    ) : BaseViewHolderList(binding.root) {

        private val labelChildList: EditText = binding.labelListChildName
        private val labelAddList: ImageView = binding.addItemListIcon

        /**
         * This uses the same hide technique as the item rows, with visibility GONE and zero height
         * whenever the list is collapsed.
         */
        override fun onBind(position: Int) {
            val list = values?.get(position)?.second as SWList
            itemView.visibility =
                if (list.visible) View.VISIBLE else View.GONE
            val layoutParams = itemView.layoutParams
            layoutParams.height = if (list.visible) RecyclerView.LayoutParams.WRAP_CONTENT else 0
            itemView.layoutParams = layoutParams

            labelChildList.imeOptions = EditorInfo.IME_ACTION_DONE
            labelChildList.setRawInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)

            // hasFocus is set by the header's add button. It is cleared by the focus listener
            // below once the field loses focus, so focus is not requested again on later binds.
            if (list.hasFocus) {
                labelChildList.requestFocus()
                journalListsClickListener.openKeyboard()
            }
            // The hint and plus icon take the list's color. If the color is malformed, both keep
            // their previous tint.
            try {
                val color = Color.parseColor(list.color)
                labelChildList.setHintTextColor(color)
                labelAddList.setImageDrawable(changeDrawableColor(itemView.context, R.drawable.ic_plus, color))
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // On Enter or Done with non-empty text, a new item is built with the list's objectId
            // and the typed name, then saved. The field is cleared but keeps focus, so further
            // items can be typed straight away. Empty input is ignored.
            labelChildList.setOnEditorActionListener { v, i, e ->
                if ((e != null && e.keyCode == KeyEvent.KEYCODE_ENTER) || i == EditorInfo.IME_ACTION_DONE) {
                    val text = labelChildList.text.toString()
                    if (text.isNotEmpty()) {
                        journalListsClickListener.selectedAddItem(list)
                        val newItem = SWListItem()
                        newItem.listId = list.objectId
                        newItem.name = text
                        journalListsClickListener.saveListItem(newItem)
                        labelChildList.setText("")
                    }
                }
                false
            }
            labelChildList.setOnFocusChangeListener { view, b ->
                if (!b) {
                    list.hasFocus = false
                }
            }
        }
    }

    /**
     * mutate() keeps the color filter from spreading to other drawables loaded from the same
     * resource, since these normally share their state. SRC_IN keeps the icon's shape and replaces
     * its color. A null context throws.
     */
    private fun changeDrawableColor(context: Context?, icon: Int, newColor: Int): Drawable {
        val drawable = ContextCompat.getDrawable(context!!, icon)
        val mutated = drawable!!.mutate()
        mutated.setColorFilter(PorterDuffColorFilter(newColor, PorterDuff.Mode.SRC_IN))
        return mutated
    }

    /**
     * The new tab index affects only which rows register coach marks on the next bind. No refresh
     * is triggered here.
     */
    fun setSelectedTabPosition(tabPosition: Int) {
        this.tabPosition = tabPosition;
    }

    /**
     * Incoming objects are matched by id to lists the user has toggled, and they get the
     * remembered `visible` flag; items take the flag of their list. Lists that were never toggled
     * keep the flag they arrived with. For example, a list collapsed earlier with objectId 7 stays
     * collapsed after new data arrives. No notify call is made here.
     */
    fun setData(newValues: MutableList<Pair<Int, Any>>) {
        newValues.forEach { value ->
            if (value.second is SWList) {
                swListVisible.forEach { swList ->
                    if (swList.objectId == (value.second as SWList).objectId) {
                        (value.second as SWList).visible = swList.visible
                    }
                }
            } else if (value.second is SWListItem) {
                swListVisible.forEach { swList ->
                    if (swList.objectId == (value.second as SWListItem).listId) {
                        (value.second as SWListItem).visible = swList.visible
                    }
                }
            }
        }
        this.values = newValues
    }

    /**
     * Add rows can never be dragged.
     */
    override fun onRowDragEnabled(myViewHolder: RecyclerView.ViewHolder): Boolean {
        return myViewHolder !is ViewHolderAddItem
    }

    /**
     * A header may only move onto another header. An item may only move onto another item in the
     * same list. Add rows never move.
     */
    override fun onRowMoveAllowed(
        fromPosition: Int,
        toPosition: Int,
        targetViewHolder: RecyclerView.ViewHolder,
        viewHolder: RecyclerView.ViewHolder
    ): Boolean {
        if ((viewHolder is ViewHolderLists) &&
            ((targetViewHolder is ViewHolderListsChild) || targetViewHolder is ViewHolderAddItem)
        ) {
            return false
        } else if (viewHolder is ViewHolderListsChild) {
            if ((targetViewHolder is ViewHolderLists) || targetViewHolder is ViewHolderAddItem) {
                return false
            } else {
                // list items may only be reordered within their own list
                val childItems = values

                // For example, dragging an item of list A at 4 onto an item of list B at 7
                // compares the two listIds and refuses the move.
                val listIdFrom =
                    ((childItems!![fromPosition].second as SWListItem).listId)
                val listIdTo =
                    ((childItems!![toPosition].second as SWListItem).listId)

                if (listIdFrom != listIdTo) {
                    return false
                }
            }
        }
        return viewHolder !is ViewHolderAddItem
    }

    /**
     * This returns null when `values` is null or the position is out of range.
     */
    fun getObject(position: Int): Any? {
        return values?.getOrNull(position)?.second
    }

    /**
     * Moves the row to the target position, shifting the rows between them.
     */
    override fun onRowMoved(fromPosition: Int, toPosition: Int) {
        // For example, moving from 0 to 2 turns [a, b, c, d] into [b, c, a, d].
        val temp = values ?: return
        temp.add(toPosition, temp.removeAt(fromPosition))
        notifyItemMoved(fromPosition, toPosition)
    }

    /**
     * Called once a drag ends. After a header drag, every header pair except the add rows is sent
     * in its current order. After an item drag, every item across all lists is sent in its current
     * order.
     */
    override fun onRowClear(myViewHolder: RecyclerView.ViewHolder) {
        val values = this@ListsAdapter.values ?: return
        if (myViewHolder is ViewHolderLists) {
            val data = mutableListOf<Pair<Int, Any>>()
            values.forEach { value ->
                if (value.second is SWList && value.first != ADD_ITEM) {
                    data.add(value)
                }
            }
            journalListsClickListener.changeListPosition(data)
        } else if (myViewHolder is ViewHolderListsChild) {
            val data = mutableListOf<Pair<Int, Any>>()
            values.forEach { value ->
                if (value.second is SWListItem) {
                    data.add(value)
                }
            }
            journalListsClickListener.changeListItemPosition(data)
        }
    }

    /**
     * This returns 0 for positions out of range, for add rows, for items of read-only lists and
     * for any other object type. Read-only headers get a delete-only menu. `values` must not be
     * null here.
     */
    override fun getMenuForPosition(position: Int): Int {
        if (position >= 0 && position < values!!.size) {
            if (values?.get(position)?.first == ADD_ITEM) {
                return 0
            }
            val viewObj = values?.get(position)?.second
            if (viewObj is SWList) {
                return if (viewObj.isReadOnly) R.menu.swipe_menu_delete else R.menu.swipe_menu_lists
            } else if (viewObj is SWListItem) {
                // The lookup uses the same parent lookup as item binding, so a missing parent list
                // makes the cast throw.
                val parentObjects = values?.firstOrNull { obj ->
                    if (obj.second is SWList) {
                        (obj.second as SWList).objectId == viewObj.listId
                    } else {
                        false
                    }
                }?.second as SWList

                return if (!parentObjects.isReadOnly) R.menu.swipe_menu_lists_item else 0
            }
        }
        return 0
    }
}
