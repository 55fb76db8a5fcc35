/*
 * Shows goal types grouped under section headers as a single-choice list, highlighting the goal
 * type whose objectId matches selectedId. GroupAdapter supplies the groups and their children;
 * this class picks a layout for each row kind and binds it. A tap on a child selects that child's
 * objectId, or clears the selection to 0 if it was already selected, and passes the new id to the
 * listener. setSelectedId sets the selection from outside and rebinds every row.
 */
package com.dorsafen.goalswizard.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.ui.main.GroupAdapter
import com.dorsafen.goalswizard.wizard.database.models.GoalType

class SelectCategoryAdapter(private val context: Context) : GroupAdapter() {

    private val viewTypeGroup = 0
    private val viewTypeCategory = 1
    /**
     * Zero stands for no selection, which is the value a second tap on the selected item sets.
     */
    private var selectedId: Long = 0
    private var onClickListener: ((Long) -> Unit)? = null

    fun setSelectedId(selectedId: Long) {
        this.selectedId = selectedId
        notifyDataSetChanged()
    }

    fun setOnClickListener(listener: (Long) -> Unit) {
        this.onClickListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(context)
        if (viewType == viewTypeGroup) {
            val items = inflater.inflate(R.layout.list_item_group_default, parent, false)
            // Holders are marked non-recyclable, so RecyclerView creates fresh header and
            // goal-type views instead of reusing scrapped ones.
            return GroupViewHolder(items).apply { setIsRecyclable(false) }
        } else {
            val items = inflater.inflate(R.layout.list_item_linked_goal, parent, false)
            return GoalTypeViewHolder(items).apply { setIsRecyclable(false) }
        }
    }

    override fun getGroupViewType(groupPosition: Int): Int {
        return viewTypeGroup
    }

    override fun getChildViewType(groupPosition: Int, childPosition: Int): Int {
        return viewTypeCategory
    }

    override fun onBindGroupViewHolder(holder: RecyclerView.ViewHolder, groupPosition: Int) {
        val section = getGroup(groupPosition) as GroupAdapter.Group
        (holder as GroupViewHolder).bind(section)
    }

    override fun onBindChildViewHolder(holder: RecyclerView.ViewHolder, groupPosition: Int,
        childPosition: Int) {
        val item = getChild(groupPosition, childPosition)
        // Children that are not GoalType instances are skipped and their holder stays unbound.
        val goalType = item as? GoalType ?: return
        (holder as GoalTypeViewHolder).bind(goalType)
        holder.itemView.isSelected = (goalType.objectId == selectedId)
        // The handler changes selectedId and calls the listener but never notifies the adapter, so
        // the highlight on screen only changes after a rebind such as setSelectedId. For example,
        // with 5 selected, tapping 5 gives 0 and tapping 7 gives 7.
        holder.itemView.setOnClickListener {
            // Clicking the already selected category clears the selection
            selectedId = if (selectedId != goalType.objectId) goalType.objectId else 0
            onClickListener?.invoke(selectedId)
        }
    }

    inner class GroupViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val dividerTop = itemView.findViewById<View>(R.id.divider_top)
        val tvTitle = itemView.findViewById<TextView>(R.id.tv_title)

        fun bind(section: GroupAdapter.Group) {
            // INVISIBLE rather than GONE keeps the divider's space, so headers keep the same
            // height with or without a divider.
            dividerTop.visibility = if (section.isShowDivider) View.VISIBLE else View.INVISIBLE
            if (section.title != null) {
                tvTitle.visibility = View.VISIBLE
                tvTitle.text = section.title
                // Passing 0 when iconId is null removes any start drawable left from an earlier
                // bind.
                tvTitle.setCompoundDrawablesWithIntrinsicBounds(section.iconId ?: 0, 0, 0, 0)
            } else {
                tvTitle.visibility = View.GONE
            }
        }
    }

    class GoalTypeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvName = itemView.findViewById<TextView>(R.id.tv_title)

        fun bind(goal: GoalType) {
            tvName.text = goal.name
        }
    }
}
