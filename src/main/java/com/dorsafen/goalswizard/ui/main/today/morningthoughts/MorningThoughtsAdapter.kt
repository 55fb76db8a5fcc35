/*
 * Shows a flat RecyclerView list built from sections, each header row followed by its Note or Task
 * rows, with text fields that write every edit straight back into the bound Note or Task.
 * setSections flattens the sections into dataSet, and view types, stable ids, binding and the
 * swipe-menu lookup all read that one list by position. Focus is tracked across rows in
 * focusedEditText, so only the tracked field runs the bullet-number setup and the focus-loss
 * callback. A row whose item id is 0 takes focus when bound.
 */
package com.dorsafen.goalswizard.ui.main.today.morningthoughts

import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.ListItemMorningThoughtsBinding
import com.dorsafen.goalswizard.databinding.ListItemMorningThoughtsSectionBinding
import com.dorsafen.goalswizard.ui.showKeyboard
import com.dorsafen.goalswizard.ui.main.coachmarks.CoachMarkController
import com.dorsafen.goalswizard.ui.main.coachmarks.CoachMarkModel
import com.dorsafen.goalswizard.ui.main.coachmarks.Page
import com.dorsafen.goalswizard.ui.main.coachmarks.getViewPosition
import com.dorsafen.goalswizard.ui.main.controls.RecyclerViewSwipeMenu
import com.dorsafen.goalswizard.ui.main.keyboardbulletnumber.KeyboardBulletNumber
import com.dorsafen.goalswizard.wizard.database.models.Note
import com.dorsafen.goalswizard.wizard.database.models.Task

class MorningThoughtsAdapter(
    private val listener: MorningThoughtsListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), RecyclerViewSwipeMenu.Callback {

    /**
     * Flat list of Section headers, each followed by its items in order; it stays null until
     * setSections first runs, which makes the item count zero.
     */
    private var dataSet: List<Any>? = null

    /**
     * Shared by every item holder: the field that last gained focus, reset to null when it loses
     * focus.
     */
    private var focusedEditText: EditText? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val viewHolder: RecyclerView.ViewHolder

        if (viewType == VIEW_TYPE_SECTION) {
            val binding = ListItemMorningThoughtsSectionBinding.inflate(layoutInflater, parent, false)
            viewHolder = SectionViewHolder(binding)
        } else {
            val binding = ListItemMorningThoughtsBinding.inflate(layoutInflater, parent, false)
            viewHolder = ItemViewHolder(binding)
        }

        return viewHolder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = dataSet?.get(position)

        if (item != null) {
            // The holder cast follows the view type rather than the item's class, so this branch
            // depends on getItemViewType classifying the same position the same way.
            if (holder.itemViewType == VIEW_TYPE_SECTION) {
                (holder as SectionViewHolder).bind(item as Section)
            } else {
                (holder as ItemViewHolder).bind(item)
            }
        }
    }

    override fun getItemCount(): Int {
        return dataSet?.size ?: 0
    }

    override fun getItemViewType(position: Int): Int {
        // Anything other than a Section, Note or Task gets type 0, which onCreateViewHolder
        // inflates as an item row.
        return when (dataSet?.getOrNull(position)) {
            is Section -> VIEW_TYPE_SECTION
            is Note,
            is Task -> VIEW_TYPE_ITEM
            else -> 0
        }
    }

    override fun getItemId(position: Int): Long {
        // Section ids and item objectIds share one id space here, so a section and an item with
        // the same number report the same id.
        return when (val item = dataSet?.getOrNull(position)) {
            is Section -> item.id
            is Note -> item.objectId
            is Task -> item.objectId
            else -> 0L
        }
    }

    /**
     * Edits go into the bound object itself, a Note's value or a Task's name, with no call to the
     * listener; the sectionId argument is not read.
     */
    private fun getTextWatcher(data: Any, sectionId: Long): TextWatcher {
        return object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                val text = s?.toString() ?: ""
                when (data) {
                    is Note -> data.value = text
                    is Task -> data.name = text
                }
            }
        }
    }

    /**
     * Example: section A with items a1 and a2, then an empty section B, gives [A, a1, a2, B], four
     * rows.
     */
    fun setSections(newSections: List<Section>) {
        val newDataSet = mutableListOf<Any>()

        newSections.forEach {
            newDataSet.add(it)

            it.items.forEach { item ->
                newDataSet.add(item)
            }
        }

        // List equality compares element by element; an equal list skips the rebind, while any
        // difference rebinds every row.
        if (dataSet != newDataSet) {
            dataSet = newDataSet
            notifyDataSetChanged()
        }
    }

    inner class SectionViewHolder(
        binding: ListItemMorningThoughtsSectionBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        private val tvTitle: TextView = binding.tvTitle
        private val tvName: TextView = binding.tvName
        private val ivNamePlus: ImageView = binding.imageViewNamePlus
        private val nameContainer: ConstraintLayout = binding.nameContainer

        /**
         * Both title views get the same text; a section with items shows the plain title, while an
         * empty one shows the name container, whose click asks the listener to add to this
         * section.
         */
        fun bind(section: Section) {
            tvTitle.text = section.title
            tvName.text = section.title
            // The coach mark is shown only for an empty section whose title matches the new_ideas
            // string.
            if (section.items.isEmpty()
                && tvTitle.text == itemView.context.getString(R.string.new_ideas)
            ) {
                coachMark(ivNamePlus)
            }
            tvTitle.visibility = if (section.items.isNotEmpty()) View.VISIBLE else View.GONE
            nameContainer.visibility = if (section.items.isNotEmpty()) View.GONE else View.VISIBLE

            nameContainer.setOnClickListener { listener.onSectionClickListener(section.id) }
        }
    }

    /**
     * Builds a coach mark with the add_an_idea text, anchored on the given view and tied to the
     * MorningThoughtsFragment page, and passes it to CoachMarkController.
     */
    private fun coachMark(view: View) {
        val coachMarkModel = CoachMarkModel(
            view,
            view.context.getString(R.string.add_an_idea),
            getViewPosition("MTF_RV_ITEM_PLUS"),
            Page.PageNames.MorningThoughtsFragment
        )
        CoachMarkController.coachMarkViewList(coachMarkModel)
    }

    inner class ItemViewHolder(
        binding: ListItemMorningThoughtsBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        /**
         * Kept so a recycled holder can detach the watcher from its previous bind; otherwise edits
         * would also be written into the earlier object.
         */
        private var textWatcher: TextWatcher? = null
        private val etName: EditText = binding.etName
        private val ivAddSection: ImageView = binding.addSectionIv

        fun bind(data: Any) {
            val value: String
            val hintString: String
            val itemId: Long
            val sectionId: Long

            when (data) {
                is Note -> {
                    value = data.value ?: ""
                    hintString = data.noteType?.nameForMorningThoughts ?: ""
                    itemId = data.objectId
                    sectionId = data.noteTypeId ?: 0L
                }
                is Task -> {
                    value = data.name ?: ""
                    hintString = itemView.context.getString(R.string.to_do_s)
                    itemId = data.objectId
                    // Tasks use Long.MAX_VALUE as their section id, while notes use their
                    // noteTypeId, or 0 when it is null.
                    sectionId = Long.MAX_VALUE
                }
                else -> {
                    value = ""
                    hintString = ""
                    itemId = 0L
                    sectionId = 0L
                }
            }

            if (textWatcher != null) {
                etName.removeTextChangedListener(textWatcher)
            }

            // The new watcher is attached before setText below, so that call fires it once and
            // writes the text just read back into the same object.
            textWatcher = getTextWatcher(data, sectionId)
            etName.addTextChangedListener(textWatcher)

            // The row after this one; null at the end of the list, or a Section, marks this row as
            // the last item of its section.
            val nextDataItem = dataSet?.getOrNull(bindingAdapterPosition + 1)

            // setText moves the cursor, so a focused field saves its selection and restores it
            // afterwards; if the old range no longer fits the new text, setSelection throws and
            // the cursor goes to the end.
            if (etName.hasFocus()) {
                val selectionStart = etName.selectionStart
                val selectionEnd = etName.selectionEnd
                etName.setText(value)
                etName.hint = hintString
                try {
                    etName.setSelection(selectionStart, selectionEnd)
                } catch (e: Exception) {
                    etName.setSelection(etName.length())
                }
            } else {
                etName.setText(value)
                etName.hint = hintString
            }

            // The add button is shown only on the last item of a section
            if (nextDataItem == null || nextDataItem is Section) {
                ivAddSection.visibility = View.VISIBLE
                ivAddSection.setOnClickListener {
                    listener.onItemAddClickListener(sectionId, itemId)
                }
                // For a note, the hint is its note type's nameForMorningThoughts, so this matches
                // notes of the new ideas type.
                if (etName.hint == itemView.context.getString(R.string.new_ideas)) {
                    coachMark(ivAddSection)
                }
            } else {
                ivAddSection.visibility = View.GONE
            }

            // The bullet-number setup and the focus-loss callback run only when this field is the
            // tracked one or no field is tracked; tracking is updated after that check, and
            // gaining focus also shows the keyboard.
            etName.setOnFocusChangeListener { _, hasFocus ->
                if (focusedEditText == etName || focusedEditText == null) {
                    KeyboardBulletNumber.initBulletNumberPost(etName, hasFocus)

                    if (hasFocus.not()) {
                        listener.onFocusChangeListener(sectionId, itemId)
                    }
                }

                focusedEditText = if (hasFocus) {
                    etName
                } else {
                    null
                }

                if (hasFocus) {
                    showKeyboard(etName.context)
                }
            }

            // A row with item id 0 pulls focus from whichever field held it, so it is ready for
            // typing as soon as it is bound.
            if (itemId == 0L && focusedEditText != etName) {
                focusedEditText?.clearFocus()
                focusedEditText = null
                etName.requestFocus()
            }
        }
    }

    /**
     * Only a Note or Task with an objectId above 0 gets the swipe menu; section headers and items
     * with id 0 or below return 0.
     */
    override fun getMenuForPosition(position: Int): Int {
        val item = dataSet?.getOrNull(position)

        return when (item) {
            is Note -> {
                if (item.objectId > 0) {
                    R.menu.swipe_menu_morning_thoughts
                } else {
                    0
                }
            }
            is Task -> {
                if (item.objectId > 0) {
                    R.menu.swipe_menu_morning_thoughts
                } else {
                    0
                }
            }
            else -> 0
        }
    }

    companion object {
        private const val VIEW_TYPE_SECTION = 1
        private const val VIEW_TYPE_ITEM = 2
    }
}
