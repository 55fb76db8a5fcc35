/*
 * Shows mini guides grouped under section headers in a RecyclerView, using one flat list that
 * mixes MiniGuideType headers with MiniGuideItem rows. setData flattens the grouped input into
 * that list, getItemViewType picks the header or item holder from each entry's class, and each
 * holder reads its entry back by position. Item rows look at their neighbours to choose a divider
 * and corner shape, so a group's items render as one rounded block. Taps on a row's name go to the
 * listener set through setOnGuideSelectedListener.
 */
package com.dorsafen.goalswizard.ui.main.guide

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.wizard.database.models.MiniGuideItem

class MiniGuidesAdapter : RecyclerView.Adapter<MiniGuidesAdapter.MiniGuideViewHolder>() {

    /**
     * Flat sequence where each MiniGuideType is followed by its own items; the order matters
     * because item rows inspect neighbouring entries.
     */
    private val miniGuidesList: MutableList<Any> = mutableListOf()
    /**
     * True only when setData got more than one group; a single group keeps its header row but
     * collapses it to zero height.
     */
    private var showHeader = false
    /**
     * Must be set before any item name is tapped, since the click handler invokes it directly.
     */
    private lateinit var guideListener: ((MiniGuideItem) -> Unit)

    fun setOnGuideSelectedListener(listener: ((MiniGuideItem) -> Unit)) {
        guideListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MiniGuideViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Type 0 comes from getItemViewType for MiniGuideItem entries; every other value gets the
        // header layout.
        return if (viewType == 0) {
            MiniGuideItemViewHolder(inflater.inflate(R.layout.list_item_mini_guides, parent, false))
        } else {
            MiniGuideHeaderViewHolder(inflater.inflate(R.layout.list_item_header_mini_guides, parent, false))
        }
    }

    override fun getItemCount() = miniGuidesList.size

    override fun onBindViewHolder(holder: MiniGuideViewHolder, position: Int) {
        holder.onBind(position)
    }

    /**
     * Anything that is not a MiniGuideItem, including every MiniGuideType, is treated as a header.
     */
    override fun getItemViewType(position: Int): Int {
        return when (miniGuidesList[position]) {
            is MiniGuideItem -> 0
            else -> 1
        }
    }

    /**
     * Rebuilds the whole list and drops the old entries; for [(A, [x, y]), (B, [z])] the list
     * becomes [A, x, y, B, z] and showHeader becomes true.
     */
    fun setData(miniGuideNewList: List<Pair<MiniGuideType, Array<MiniGuideItem>>>) {
        if (miniGuidesList.size > 0) {
            miniGuidesList.clear()
        }
        miniGuideNewList.forEach {
            miniGuidesList.add(it.first)
            it.second.forEach { item -> miniGuidesList.add(item) }
        }
        this.showHeader = miniGuideNewList.size > 1
        notifyDataSetChanged()
    }

    inner class MiniGuideItemViewHolder(itemView: View) : MiniGuideViewHolder(itemView) {

        private val miniGuideItemMainContainer =
            itemView.findViewById<ConstraintLayout>(R.id.mini_guide_item_main_container)
        private val name = itemView.findViewById<TextView>(R.id.list_item_guide_name)
        private val dividerBottom = itemView.findViewById<View>(R.id.border)

        override fun onBind(position: Int) {
            val miniGuideItem = miniGuidesList[position] as? MiniGuideItem
            name.text = miniGuideItem?.title ?: ""
            // The divider shows only when the next entry is another item, so the last item of a
            // group and of the list has none.
            dividerBottom.visibility =
                if (position != miniGuidesList.lastIndex
                    && miniGuidesList[position + 1] is MiniGuideItem
                )
                    View.VISIBLE
                else
                    View.GONE
            // Despite its name, this is true when an item precedes this one in the same group; the
            // next flag is true when an item follows.
            val isTopPartOfTheRoundCorner =
                !(position == 0 || miniGuidesList[position - 1] is MiniGuideType)
            val isBottomPartOfTheRoundCorner =
                !(position == miniGuidesList.lastIndex
                        || miniGuidesList[position + 1] !is MiniGuideItem)
            // In [A, x, y, z], x gets top corners, y gets no corners and z gets bottom corners; an
            // item alone in its group gets the full item_shape.
            miniGuideItemMainContainer.background =
                if (isTopPartOfTheRoundCorner || isBottomPartOfTheRoundCorner) {
                    if (isTopPartOfTheRoundCorner && !isBottomPartOfTheRoundCorner)
                        ContextCompat.getDrawable(
                            itemView.context,
                            R.drawable.background_bottom_corners_8
                        )
                    else if (isTopPartOfTheRoundCorner && isBottomPartOfTheRoundCorner)
                        ContextCompat.getDrawable(itemView.context, R.drawable.item_shape_no_corner)
                    else
                        ContextCompat.getDrawable(itemView.context, R.drawable.background_top_corners_8)
                } else {
                    ContextCompat.getDrawable(itemView.context, R.drawable.item_shape)
                }
            // If the entry did not cast to MiniGuideItem, the tap does nothing.
            name.setOnClickListener {
                miniGuideItem?.let {
                    guideListener.invoke(it)
                }
            }
        }
    }

    inner class MiniGuideHeaderViewHolder(itemView: View) : MiniGuideViewHolder(itemView) {

        private val header = itemView.findViewById<TextView>(R.id.list_item_guide_header)

        override fun onBind(position: Int) {
            val miniGuideType = miniGuidesList[position] as? MiniGuideType
            // Height is set on every bind because holders are recycled; with a single group the
            // header stays in the list but takes no space.
            header.layoutParams.height =
                if (showHeader)
                    ConstraintLayout.LayoutParams.WRAP_CONTENT
                else
                    0
            header.text = header.context.getString(
                when (miniGuideType) {
                    MiniGuideType.Activities -> R.string.mini_guides_for_habist_routines
                    MiniGuideType.DailyExecution -> R.string.mini_guides_for_daily_execution
                    MiniGuideType.Journaling -> R.string.mini_guides_for_journaling
                    else -> R.string.mini_guides_for_goals
                }
            )
        }
    }

    /**
     * Common base so onBindViewHolder can bind either row kind from its position alone.
     */
    abstract class MiniGuideViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        abstract fun onBind(position: Int)
    }
}
