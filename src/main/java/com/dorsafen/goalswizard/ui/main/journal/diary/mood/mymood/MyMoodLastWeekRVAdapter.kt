/*
 * Binds one mood scale per row as text: the title joins the low and high end labels with a dash,
 * and the values line lists each point as its label and number. MyMoodLastMonthRVAdapter and
 * MyMoodLastYearRVAdapter reuse it unchanged.
 */
package com.dorsafen.goalswizard.ui.main.journal.diary.mood.mymood

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorsafen.goalswizard.databinding.MyMoodChartItemBinding

/**
 * The mood scales of the last week, a row each: (points as (day label, value 0-10), low end,
 * high end).
 */
open class MyMoodLastWeekRVAdapter(
    private val list: List<Triple<List<Pair<String, Int>>, String, String>>
) : RecyclerView.Adapter<MyMoodLastWeekRVAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(MyMoodChartItemBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val (points, low, high) = list[position]
        holder.binding.myMoodChartTitleTv.text = "$low - $high"
        // For example [("Mon", 4), ("Tue", 7)] becomes "Mon: 4   Tue: 7"; an empty list of points
        // gives an empty line.
        holder.binding.myMoodChartValuesTv.text = points.joinToString("   ") { "${it.first}: ${it.second}" }
    }

    override fun getItemCount(): Int = list.size

    class ViewHolder(val binding: MyMoodChartItemBinding) : RecyclerView.ViewHolder(binding.root)
}
