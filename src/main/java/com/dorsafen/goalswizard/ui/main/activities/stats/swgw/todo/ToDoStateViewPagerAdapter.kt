/*
 * Shows three lists, one per page, each a RecyclerView built in code and given one of three row
 * adapters made at construction. The setters send new rows straight to those adapters, and
 * getRecyclerView returns the list last bound for a page. titles sets the page count, but position
 * also indexes the three-entry pageAdapters and recyclerViews, so there must be at most three
 * titles.
 */
package com.dorsafen.goalswizard.ui.main.activities.stats.swgw.todo

import android.view.ViewGroup
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorsafen.goalswizard.ui.main.activities.stats.pw.ActivityViewStateModel

/** The week, month and year pages of the to-do stats, each a list of days (or months) with their counts. */
class ToDoStateViewPagerAdapter(
    private val titles: List<String>,
    dataWeek: List<ActivityViewStateModel>,
    dataMonth: List<ActivityViewStateModel>,
    dataYear: List<ActivityViewStateModel>,
    itemClickListener: ToDoStateItemClickListener
) : RecyclerView.Adapter<ToDoStateViewPagerAdapter.PageViewHolder>() {

    /**
     * Made once, in week, month, year order, so the setters below reach a page's adapter whether
     * or not that page has been shown yet.
     */
    private val pageAdapters = listOf(
        ToDoStatsAdapterSWGW(dataWeek, itemClickListener),
        ToDoStatsAdapterSWGW(dataMonth, itemClickListener),
        ToDoStatsAdapterSWGW(dataYear, itemClickListener)
    )
    /**
     * Filled in onBindViewHolder; an entry stays null until its page is first bound.
     */
    private val recyclerViews = arrayOfNulls<RecyclerView>(3)

    class PageViewHolder(val recyclerView: RecyclerView) : RecyclerView.ViewHolder(recyclerView)

    /**
     * Every page uses the same view type, a full-size vertical list with dividers; its row adapter
     * is attached at bind time, not here.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageViewHolder {
        val recyclerView = RecyclerView(parent.context).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            layoutManager = LinearLayoutManager(parent.context)
            addItemDecoration(DividerItemDecoration(parent.context, DividerItemDecoration.VERTICAL))
        }
        return PageViewHolder(recyclerView)
    }

    /**
     * The page count follows titles, not the three data lists.
     */
    override fun getItemCount(): Int = titles.size

    override fun onBindViewHolder(holder: PageViewHolder, position: Int) {
        // A recycled list is given this page's adapter, replacing whatever it showed before.
        holder.recyclerView.adapter = pageAdapters[position]
        recyclerViews[position] = holder.recyclerView
    }

    /**
     * Index 0 is the week page, 1 the month page and 2 the year page, matching the constructor
     * order.
     */
    fun setDataWeek(data: List<ActivityViewStateModel>) = pageAdapters[0].setDataSet(data)

    fun setDataMont(data: List<ActivityViewStateModel>) = pageAdapters[1].setDataSet(data)

    fun setDataYear(data: List<ActivityViewStateModel>) = pageAdapters[2].setDataSet(data)

    /** The list of the page at position, or null while that page has not been shown. */
    fun getRecyclerView(position: Int): RecyclerView? = recyclerViews.getOrNull(position)
}
