/*
 * Backs a pager of mood charts in which each page holds an inner RecyclerView, and its adapter is
 * chosen by comparing the page title with the last-week, last-month and last-year strings. For
 * free accounts the month and year pages show the weekly data with the weekly adapter instead.
 * setData takes the tagged series posted by the view model, replaces the matching list and asks
 * for one page to be rebound.
 */
package com.dorsafen.goalswizard.ui.main.journal.diary.mood.mymood

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.MyMoodViewPagerItemBinding
import kotlin.Pair
import kotlin.Triple

/**
 * arrayList holds the page titles: its size sets the page count, and an entry has to equal one of
 * the three string resources for its page to get an adapter.
 */
class MyMoodViewPagerAdapter(
    private var arrayList: ArrayList<String>,
    private var lastWeek: List<Triple<List<Pair<String, Int>>, String, String>>,
    private var lastMonth: List<Triple<List<Pair<String, Int>>, String, String>>,
    private var lastYear: List<Triple<List<Pair<String, Int>>, String, String>>,
    private var freeAccount: Boolean
) : RecyclerView.Adapter<MyMoodViewPagerAdapter.MyMoodViewHolder>() {
    class MyMoodViewHolder(val binding: MyMoodViewPagerItemBinding) :
        RecyclerView.ViewHolder(binding.root) {
        val myMoodRV = binding.myMoodRv
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyMoodViewHolder {
        val binding = MyMoodViewPagerItemBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        return MyMoodViewHolder(binding)
    }

    /**
     * Each bind builds a new inner adapter from the current list; a title that matches none of the
     * three leaves the holder's previous adapter in place.
     */
    override fun onBindViewHolder(holder: MyMoodViewHolder, position: Int) {
        if (arrayList[position] == holder.itemView.context.getString(R.string.last_week)) {
            holder.myMoodRV.adapter = MyMoodLastWeekRVAdapter(lastWeek)
        } else if (arrayList[position] == holder.itemView.context.getString(R.string.last_month)){
            // Free accounts get the weekly adapter with weekly data on this page.
            if (freeAccount) {
                holder.myMoodRV.adapter = MyMoodLastWeekRVAdapter(lastWeek)
            } else {
                holder.myMoodRV.adapter = MyMoodLastMonthRVAdapter(lastMonth)
            }
        } else if (arrayList[position] == holder.itemView.context.getString(R.string.last_year)) {
            if (freeAccount) {
                holder.myMoodRV.adapter = MyMoodLastWeekRVAdapter(lastWeek)
            } else {
                holder.myMoodRV.adapter = MyMoodLastYearRVAdapter(lastYear)
            }
        }
    }

    override fun getItemCount(): Int {
        return arrayList.size
    }

    /**
     * Positions 0, 1 and 2 are fixed, so the right page refreshes only when arrayList lists week,
     * month and year in that order; the rebind then picks up the replaced list.
     */
    fun setData(data: Pair<MyMoodType, List<Triple<List<Pair<String, Int>>, String, String>>>) {
        when (data.first) {
            MyMoodType.Week -> {
                lastWeek = data.second
                notifyItemChanged(0)
            }
            MyMoodType.Month -> {
                lastMonth = data.second
                notifyItemChanged(1)
            }
            MyMoodType.Year -> {
                lastYear = data.second
                notifyItemChanged(2)
            }
        }
    }
}
