package com.dorsafen.goalswizard.ui.main

import android.content.Context
import android.content.res.Resources
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.ui.main.controls.ItemMoveCallback

/**
 * A list of sections: each key of the data set is a section (a Group, or any object the subclass
 * binds, such as a String) shown as a header row, followed by its items. A section that can
 * collapse hides its items while it is not extended; a section with the upgrade flag shows only
 * a footer row (the Free-plan message). Rows can be dragged within their own section; the new
 * order is reported when the drag ends.
 */
abstract class GroupAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>(),
    ItemMoveCallback.ItemTouchHelperContract {

    /**
     * A section header. collapsible: the section shows a divider and can be collapsed with its
     * arrow; icon: the drawable before the title; titleColor: a colour, or a colour resource, 0
     * for the default; showAdd: the header has a plus button; showUpgrade: the section is the
     * Free-plan message, shown as a footer; habitTypeId: the category a plus adds to (0: the day
     * part of the title).
     */
    class Group(
        collapsible: Boolean = false,
        icon: Int? = null,
        val title: String? = null,
        val titleColor: Int = 0,
        showAdd: Boolean = false,
        showEdit: Boolean = false,
        isAllDay: Boolean = false,
        showUpgrade: Boolean = false,
        val habitTypeId: Long = 0L
    ) {
        val isShowDivider = collapsible
        val isExtendable = collapsible
        val iconId = icon
        val isPlusAvailable = showAdd
        val isUpgrade = showUpgrade
        var isExtended = true
    }

    val viewTypeFooter = -1

    private val dataSet = linkedMapOf<Any?, MutableList<Any>>()

    /**
     * The shown rows: the section position and the item position in it, HEADER for the header
     * row, FOOTER for the footer row.
     */
    private val rows = mutableListOf<Pair<Int, Int>>()

    private var dataPosChangedListener: ((Map<*, List<Any>>) -> Unit)? = null

    abstract fun getGroupViewType(groupPosition: Int): Int

    abstract fun getChildViewType(groupPosition: Int, childPosition: Int): Int

    abstract fun onBindGroupViewHolder(holder: RecyclerView.ViewHolder, groupPosition: Int)

    abstract fun onBindChildViewHolder(holder: RecyclerView.ViewHolder, groupPosition: Int, childPosition: Int)

    open fun onBindFooterViewHolder(holder: RecyclerView.ViewHolder, groupPosition: Int) {}

    fun setDataSet(dataSet: Map<*, List<Any>>) {
        this.dataSet.clear()
        dataSet.forEach { (group, items) -> this.dataSet[group] = items.toMutableList() }
        updateNormalizedData()
    }

    /** Told the whole data set, in its new order, after a row was dragged. */
    fun dataPosChangedListener(listener: (Map<*, List<Any>>) -> Unit) {
        dataPosChangedListener = listener
    }

    /** Rebuilds the shown rows from the data set, e.g. after a section was collapsed or extended. */
    fun updateNormalizedData() {
        rows.clear()
        dataSet.entries.forEachIndexed { groupPosition, (group, items) ->
            if (group is Group && group.isUpgrade) {
                rows.add(groupPosition to FOOTER)
                return@forEachIndexed
            }
            rows.add(groupPosition to HEADER)
            if (group is Group && group.isExtendable && !group.isExtended) return@forEachIndexed
            items.indices.forEach { rows.add(groupPosition to it) }
        }
        notifyDataSetChanged()
    }

    fun getPair(groupPosition: Int): Pair<Any?, List<Any>>? =
        dataSet.entries.elementAtOrNull(groupPosition)?.let { it.key to it.value }

    fun getGroup(groupPosition: Int): Any? = getPair(groupPosition)?.first

    fun getChild(groupPosition: Int, childPosition: Int): Any? =
        getPair(groupPosition)?.second?.getOrNull(childPosition)

    /** The section position and item position of a row (HEADER or FOOTER for those rows). */
    fun getRealPositions(position: Int): Pair<Int, Int>? = rows.getOrNull(position)

    /** The item of a row; null for header and footer rows. */
    fun getObject(position: Int): Any? {
        val (groupPosition, childPosition) = getRealPositions(position) ?: return null
        return if (childPosition < 0) null else getChild(groupPosition, childPosition)
    }

    fun removeItem(item: Any) {
        dataSet.values.forEach { it.remove(item) }
        updateNormalizedData()
    }

    /**
     * The colour of a section title for the section with this title: the default text colour
     * when the section has none, the colour of a colour resource; null when the section's
     * titleColor is already a colour.
     */
    fun getTitleColor(context: Context, title: String): Int? {
        val group = dataSet.keys.firstOrNull { it is Group && it.title == title } as? Group ?: return null
        val color = group.titleColor
        if (color == 0) return ContextCompat.getColor(context, R.color.text_color)
        val isResource = try {
            context.resources.getResourceTypeName(color) == "color"
        } catch (e: Resources.NotFoundException) {
            false
        }
        return if (isResource) ContextCompat.getColor(context, color) else null
    }

    override fun getItemCount(): Int = rows.size

    override fun getItemViewType(position: Int): Int {
        val (groupPosition, childPosition) = rows[position]
        return when (childPosition) {
            HEADER -> getGroupViewType(groupPosition)
            FOOTER -> viewTypeFooter
            else -> getChildViewType(groupPosition, childPosition)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val (groupPosition, childPosition) = rows[position]
        when (childPosition) {
            HEADER -> onBindGroupViewHolder(holder, groupPosition)
            FOOTER -> onBindFooterViewHolder(holder, groupPosition)
            else -> onBindChildViewHolder(holder, groupPosition, childPosition)
        }
    }

    /** Moves an item within its section (ItemMoveCallback allows only that). */
    override fun onRowMoved(fromPosition: Int, toPosition: Int) {
        val (fromGroup, fromChild) = getRealPositions(fromPosition) ?: return
        val (toGroup, toChild) = getRealPositions(toPosition) ?: return
        if (fromGroup != toGroup || fromChild < 0 || toChild < 0) return
        val items = dataSet.values.elementAt(fromGroup)
        items.add(toChild, items.removeAt(fromChild))
        notifyItemMoved(fromPosition, toPosition)
    }

    override fun onRowClear(myViewHolder: RecyclerView.ViewHolder) {
        dataPosChangedListener?.invoke(dataSet)
    }

    companion object {
        private const val HEADER = -1
        private const val FOOTER = -2
    }
}
