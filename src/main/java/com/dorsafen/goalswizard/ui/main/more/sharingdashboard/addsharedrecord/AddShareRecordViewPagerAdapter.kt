/*
 * Builds one page per tab title. The position indexes a fixed list that pairs each tab type with
 * its records. Binding splits that page's records by ItemType into a selected list and an
 * unselected list, each with its own item adapter. Both adapters, and the select-all and
 * unselect-all buttons, report to the same click listener. The page count comes from tabTitles, so
 * with six titles the lists page is never shown, and more than seven titles would make
 * pages[position] throw.
 */
package com.dorsafen.goalswizard.ui.main.more.sharingdashboard.addsharedrecord

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorsafen.goalswizard.databinding.AddSharedRecordPageBinding
import com.dorsafen.goalswizard.wizard.IShareObject

/**
 * A page per tab (goals, activities, routines, habits, diary, notes, then lists when there is a
 * Lists tab): the records picked for the collaborator above, the others below.
 */
class AddShareRecordViewPagerAdapter(
    private val tabTitles: List<String>,
    goals: List<Pair<ObjectStatus, Pair<ItemType, IShareObject>>>,
    activities: List<Pair<ObjectStatus, Pair<ItemType, IShareObject>>>,
    routines: List<Pair<ObjectStatus, Pair<ItemType, IShareObject>>>,
    habits: List<Pair<ObjectStatus, Pair<ItemType, IShareObject>>>,
    diaries: List<Pair<ObjectStatus, Pair<ItemType, IShareObject>>>,
    notes: List<Pair<ObjectStatus, Pair<ItemType, IShareObject>>>,
    lists: List<Pair<ObjectStatus, Pair<ItemType, IShareObject>>>,
    private val clickListener: AddShareRecordClickListener
) : RecyclerView.Adapter<AddShareRecordViewPagerAdapter.PageViewHolder>() {

    enum class ItemType {
        Selected,
        Unselected
    }

    /**
     * Order must match the tab titles, since both are indexed by the same page position.
     */
    private val pages = listOf(
        SharePagerType.Goal to goals,
        SharePagerType.Activity to activities,
        SharePagerType.Routine to routines,
        SharePagerType.Habit to habits,
        SharePagerType.Diary to diaries,
        SharePagerType.Note to notes,
        SharePagerType.List to lists
    )

    class PageViewHolder(val binding: AddSharedRecordPageBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageViewHolder {
        val binding = AddSharedRecordPageBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        // Layout managers are set once per holder; the adapters are replaced on every bind.
        binding.selectedRv.layoutManager = LinearLayoutManager(parent.context)
        binding.unselectedRv.layoutManager = LinearLayoutManager(parent.context)
        return PageViewHolder(binding)
    }

    override fun getItemCount(): Int = tabTitles.size

    override fun onBindViewHolder(holder: PageViewHolder, position: Int) {
        val (pagerType, data) = pages[position]
        // Drops the ItemType and keeps (status, record). With (Share, (Selected, g1)) and
        // (UnShare, (Unselected, g2)), selected is [(Share, g1)] and unselected is [(UnShare,
        // g2)].
        val selected = data.filter { it.second.first == ItemType.Selected }.map { Pair(it.first, it.second.second) }
        val unselected = data.filter { it.second.first == ItemType.Unselected }.map { Pair(it.first, it.second.second) }
        holder.binding.selectedRv.adapter = AddShareRecordSelectedItemAdapter(selected.toMutableList(), clickListener)
        holder.binding.unselectedRv.adapter = AddShareRecordUnSelectedItemAdapter(unselected, clickListener)
        // The buttons report the page's tab type, not its position.
        holder.binding.selectAll.setOnClickListener { clickListener.selectedAll(pagerType) }
        holder.binding.unselectAll.setOnClickListener { clickListener.unSelectedAll(pagerType) }
    }
}
