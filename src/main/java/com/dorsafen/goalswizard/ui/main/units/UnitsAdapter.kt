/*
 * Displays units in a RecyclerView as grouped sections: each group header is bound from a String
 * and each child from a Unit, using the group and child lookups inherited from GroupAdapter. The
 * selection lives in selectedUnit, which changes only through setSelectedUnit, and each child
 * compares its objectId with it to draw the checkbox. Tapping a child works out the toggled
 * selection and passes it to the click listener, so the caller must return it through
 * setSelectedUnit for it to persist. The swipe menu offers delete only for units whose category is
 * Custom.
 */
package com.dorsafen.goalswizard.ui.main.units

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.ui.main.GroupAdapter
import com.dorsafen.goalswizard.ui.main.controls.RecyclerViewSwipeMenu
import com.dorsafen.goalswizard.wizard.database.models.Unit

class UnitsAdapter : GroupAdapter(), RecyclerViewSwipeMenu.Callback {

    private var onClickListener: ((Unit?) -> kotlin.Unit)? = null
    /**
     * Compared by objectId rather than by reference, so another Unit instance with the same id
     * still shows as selected.
     */
    private var selectedUnit: Unit? = null

    fun setOnClickListener(listener: (Unit?) -> kotlin.Unit) {
        onClickListener = listener
    }

    fun setSelectedUnit(unit: Unit?) {
        selectedUnit = unit
        // Rebinds every row, because both the previously and newly selected rows need their
        // checkbox redrawn.
        notifyDataSetChanged()
    }

    private var viewTypeGroup = 0
    private val viewTypeItem = 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Any view type other than viewTypeItem, including viewTypeGroup, gets a group header
        // holder.
        return if (viewType == viewTypeItem) {
            val view = inflater.inflate(R.layout.list_item_unit, parent, false)
            ItemViewHolder(view)
        } else {
            val view = inflater.inflate(R.layout.list_item_unit_group, parent, false)
            GroupViewHolder(view)
        }
    }

    override fun getGroupViewType(groupPosition: Int): Int = viewTypeGroup

    override fun getChildViewType(groupPosition: Int, childPosition: Int): Int = viewTypeItem

    override fun onBindGroupViewHolder(holder: RecyclerView.ViewHolder, groupPosition: Int) {
        (holder as GroupViewHolder).bind(getGroup(groupPosition) as String)
    }

    override fun onBindChildViewHolder(holder: RecyclerView.ViewHolder, groupPosition: Int, childPosition: Int) {
        (holder as ItemViewHolder).bind(getChild(groupPosition, childPosition) as Unit, groupPosition, childPosition)
    }

    class GroupViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val tvName: TextView = itemView.findViewById(R.id.tv_name)

        fun bind(unitType: String) {
            tvName.text = unitType
        }
    }

    inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val ivCheckbox: ImageView = itemView.findViewById(R.id.iv_checkbox)
        private val tvName: TextView = itemView.findViewById(R.id.tv_name)
        private val unitContainer: ConstraintLayout = itemView.findViewById(R.id.unit_container)
        private val divider: View = itemView.findViewById(R.id.divider_horizontal)

        fun bind(unit: Unit, groupPosition: Int, childPosition: Int) {
            val groupItems = getPair(groupPosition)?.second
            // Falls back to 0 when the group has no pair, so the first child is then also treated
            // as the last.
            val lastItemPosition = groupItems?.lastIndex ?: 0

            // The first matching case wins: in a group of three, child 0 gets top corners, child 1
            // none and child 2 bottom corners, while a lone child gets top corners only.
            unitContainer.background = ContextCompat.getDrawable(itemView.context, when {
                childPosition == 0 -> R.drawable.background_top_corners_8
                lastItemPosition == childPosition -> R.drawable.background_bottom_corners_8
                else -> R.drawable.no_radius_item_background
            })

            // Hides the divider under only the last child of the group.
            divider.visibility = if (childPosition != lastItemPosition) View.VISIBLE else View.GONE


            ivCheckbox.background = ContextCompat.getDrawable(itemView.context, if (unit.objectId == selectedUnit?.objectId) {
                R.drawable.ic_check_box_checked_1
            } else {
                R.drawable.ic_checkbox_state_checked_false
            })
            tvName.text = unit.name

            // The checkbox is flipped at once for feedback, but notifyDataSetChanged rebinds from
            // selectedUnit, so the change stays only if the listener calls setSelectedUnit.
            itemView.setOnClickListener {
                ivCheckbox.background = ContextCompat.getDrawable(itemView.context, if (unit.objectId == selectedUnit?.objectId) {
                    R.drawable.ic_checkbox_state_checked_false
                } else {
                    R.drawable.ic_check_box_checked_1
                })


                // Tapping the selected unit clears the selection, and tapping any other unit
                // selects that one.
                val newSelection = if (unit.objectId == selectedUnit?.objectId) {
                    null
                } else {
                    unit
                }

                notifyDataSetChanged()

                onClickListener?.invoke(newSelection)
            }
        }
    }

    override fun getMenuForPosition(position: Int): Int {
        return when (val obj = getObject(position)) {
            is Unit -> {
                // Group headers and non-custom units return 0.
                if (obj.category == "Custom") R.menu.swipe_menu_delete else 0
            }
            else -> 0
        }
    }
}
