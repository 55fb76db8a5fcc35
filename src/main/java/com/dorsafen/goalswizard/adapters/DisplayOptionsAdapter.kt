/*
 * The caller hands over a flat list of MenuItem rows through setDataSet, which redraws everything.
 * Each row's view type comes from its own and its parent's selectionType. onCreateViewHolder
 * builds the plain view for that type in code, and onBindViewHolder fills in the title, the
 * checked state from isSelected and the click handling.
 */
package com.dorsafen.goalswizard.adapters

import android.content.Context
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorsafen.goalswizard.datamodels.MenuItem
import com.dorsafen.goalswizard.datamodels.MenuItemSelectionType

/**
 * The rows of a display-options dialog: a section title, its options (a radio button each in a
 * single-choice section, a check box in a multiple-choice one), and the buttons. A click on an
 * option or a button goes to the listener; section titles take no clicks.
 */
class DisplayOptionsAdapter(private val context: Context) : RecyclerView.Adapter<DisplayOptionsAdapter.ViewHolder>() {
    private var listener: ((MenuItem) -> Unit)? = null
    private var dataSet: List<MenuItem> = listOf()

    fun setOnClickListener(listener: (MenuItem) -> Unit) {
        this.listener = listener
    }

    fun setDataSet(dataSet: List<MenuItem>) {
        this.dataSet = dataSet
        // The whole list is redrawn on every set, with no diffing.
        notifyDataSetChanged()
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun getItemViewType(position: Int): Int {
        val item = dataSet[position]
        /**
         * Order matters: an item with its own selectionType is a section even if it has a parent.
         * A child of a Single section is a radio button, a child of any other parent a check box,
         * and an item with neither is a button.
         */
        return when {
            item.selectionType != null -> TYPE_SECTION
            item.parentMenuItem?.selectionType == MenuItemSelectionType.Single -> TYPE_SINGLE
            item.parentMenuItem != null -> TYPE_MULTI
            else -> TYPE_BUTTON
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = when (viewType) {
            TYPE_SINGLE -> RadioButton(context)
            TYPE_MULTI -> CheckBox(context)
            else -> TextView(context)
        }
        // 12dp in pixels, e.g. at density 2.0 this gives 24px at the sides and 12px top and
        // bottom.
        val padding = (12 * context.resources.displayMetrics.density).toInt()
        view.setPadding(padding, padding / 2, padding, padding / 2)
        view.layoutParams = RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // Sections and buttons are both plain TextViews; only the bold face sets sections apart.
        if (viewType == TYPE_SECTION) {
            (view as TextView).setTypeface(view.typeface, Typeface.BOLD)
        }
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = dataSet.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = dataSet[position]
        // Every view type is a TextView or one of its subclasses, so this cast holds for all rows.
        val view = holder.itemView as TextView
        view.text = item.title
        if (view is CompoundButton) {
            view.isChecked = item.isSelected
        }
        if (getItemViewType(position) == TYPE_SECTION) {
            // Only sections show a left drawable; a null leftDrawable passes 0 for none.
            view.setCompoundDrawablesWithIntrinsicBounds(item.leftDrawable ?: 0, 0, 0, 0)
            view.setOnClickListener(null)
            // Set after clearing the listener, since setting a listener, even a null one, marks a
            // view clickable.
            view.isClickable = false
        } else {
            // The listener receives the MenuItem captured at bind time.
            view.setOnClickListener { listener?.invoke(item) }
        }
    }

    companion object {
        private const val TYPE_SECTION = 0
        private const val TYPE_SINGLE = 1
        private const val TYPE_MULTI = 2
        private const val TYPE_BUTTON = 3
    }
}
