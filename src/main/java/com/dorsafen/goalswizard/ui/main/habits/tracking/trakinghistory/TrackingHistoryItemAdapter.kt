package com.dorsafen.goalswizard.ui.main.habits.tracking.trakinghistory

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.dorsafen.goalswizard.databinding.LayoutTrackingHistoryBarBinding
import com.dorsafen.goalswizard.ui.main.habits.tracking.trakinghistory.models.TrackingHistoryPeriodValueModel

/**
 * The bars of one period of the tracking history, each [itemWidth] wide and as high as its share of
 * the period's largest value. [type] is the period (TrackingHistoryPagerFragment.LAST_WEEK,
 * LAST_MONTH or LAST_YEAR) and picks the value of the model the bar shows.
 */
class TrackingHistoryItemAdapter(
    private val itemWidth: Int,
    private val type: Int
) : RecyclerView.Adapter<TrackingHistoryItemAdapter.BarViewHolder>() {

    private var data: List<TrackingHistoryPeriodValueModel> = emptyList()

    class BarViewHolder(val binding: LayoutTrackingHistoryBarBinding) : RecyclerView.ViewHolder(binding.root)

    fun setData(data: List<TrackingHistoryPeriodValueModel>) {
        this.data = data
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BarViewHolder {
        val binding = LayoutTrackingHistoryBarBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        binding.root.layoutParams = binding.root.layoutParams.apply { width = itemWidth }
        return BarViewHolder(binding)
    }

    override fun getItemCount(): Int = data.size

    override fun onBindViewHolder(holder: BarViewHolder, position: Int) {
        val item = data[position]
        val value = when (type) {
            TrackingHistoryPagerFragment.LAST_MONTH -> item.monthProgressValue
            TrackingHistoryPagerFragment.LAST_YEAR -> item.yearProgressValue
            else -> item.weekProgressValue
        }
        (holder.binding.percentContainer.layoutParams as ConstraintLayout.LayoutParams)
            .matchConstraintPercentHeight = value.toFloat().coerceIn(0f, 1f)
        holder.binding.percentContainer.requestLayout()
    }
}
