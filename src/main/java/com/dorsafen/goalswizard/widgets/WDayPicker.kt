/*
 * Shows a horizontal strip of days that pages in more dates in both directions as the user
 * scrolls, highlights one selected day and reports selections through a callback. Each constructor
 * runs initialize, which builds a PagedList backed by DayDataSource, with loading on a background
 * dispatcher and delivery on the main one, and submits it to DayPickerAdapter. The first onMeasure
 * scrolls the list, picks the initial selection from the loaded list and notifies the callback.
 * Taps on an item replace the adapter's selectedDate, rebind every item and notify the callback
 * again. Colors and fonts are fields of the outer view that the adapter reads each time it binds
 * an item.
 */
package com.dorsafen.goalswizard.widgets

import android.content.Context
import android.graphics.Typeface
import android.text.format.DateFormat
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.paging.ItemKeyedDataSource
import androidx.paging.PagedList
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView
import com.dorsafen.goalswizard.ApplicationUtil
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.ListItemDayPickerBinding
import com.dorsafen.goalswizard.wizard.removeTime
import com.dorsafen.goalswizard.wizard.toStringFormat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.util.Calendar
import java.util.Date

class WDayPicker: RecyclerView {

    constructor(context: Context) : super(context) {
        initialize()
    }
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initialize()
    }
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initialize()
    }

    private val pageSize = 20

    /**
     * Number of days before today at which the initial load starts; it also sets the first scroll
     * position and, minus one, the index of the initially selected item.
     */
    private var daysOffset = 6

    /**
     * Guards onMeasure so the initial scroll and selection happen only on the first measure pass,
     * not on every later layout.
     */
    private var initialized = false

    private var dayPickerLayoutManager: LinearLayoutManager? = null

    private var dayPickerAdapter: DayPickerAdapter? = null

    private var selectedItemBackgroundColor: Int? = null

    private var unselectedItemBackgroundColor: Int? = null

    private var selectedItemTextColor: Int? = null

    private var unselectedItemTextColor: Int? = null

    private var selectedTextNumberFont: Typeface? = null

    private var unselectedTextNumberFont: Typeface? = null

    /**
     * Set this before the first measure pass; otherwise the initial selection made in onMeasure is
     * not reported.
     */
    private var callback: Callback? = null

    fun setCallback(callback: Callback) {
        this.callback = callback
    }

    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        super.onMeasure(widthSpec, heightSpec)

        if (!initialized) {
            initialized = true

            // Measure one item to scroll the initial day into the middle of the picker
            val activeItem = LayoutInflater.from(context).inflate(R.layout.list_item_day_picker, null, false)
            // measure(0, 0) passes an UNSPECIFIED spec in both directions, so the item reports its
            // natural width.
            activeItem.measure(0, 0)
            // Offset from the list's start edge, e.g. a 1080 px picker with a 120 px item gives
            // 540 + 60 = 600.
            val offsetToCenter = (measuredWidth / 2 + activeItem.measuredWidth / 2)
            dayPickerLayoutManager?.scrollToPositionWithOffset(daysOffset, offsetToCenter)

            dayPickerAdapter?.let {
                // Index daysOffset - 1 is today, because the initial load begins at today minus 5
                // (see loadInitial). The initial load requests three pages (60 days) by default,
                // so this index exists.
                it.selectedDate = it.currentList?.get(daysOffset - 1)
                it.notifyDataSetChanged()

                it.selectedDate?.let { d ->
                    callback?.onDateChange(d)
                }
            }


        }
    }

    private fun initialize() {
        selectedItemBackgroundColor = ContextCompat.getColor(context, ApplicationUtil.color.daysViewActiveDayColor())
        unselectedItemBackgroundColor = ContextCompat.getColor(context, R.color.w_day_picker_unselected_item_background_color)
        selectedItemTextColor = ContextCompat.getColor(context, R.color.w_day_picker_selected_item_text_color)
        unselectedItemTextColor = ContextCompat.getColor(context, R.color.w_day_picker_unselected_item_text_color)
        selectedTextNumberFont = ResourcesCompat.getFont(context, R.font.sf_pro_display_medium)
        unselectedTextNumberFont = ResourcesCompat.getFont(context, R.font.sf_pro_display_regular)
        dayPickerLayoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        layoutManager = dayPickerLayoutManager

        val dataSource = DayDataSource()

        // Placeholders are off, so currentList holds only the days that have loaded.
        val pagedList = PagedList.Config.Builder()
            .setEnablePlaceholders(false)
            .setPageSize(pageSize)
            .build().run {
                PagedList.Builder(dataSource, this)
                    .setFetchExecutor { command ->
                        GlobalScope.launch(Dispatchers.Default) {
                            command.run()
                        }
                    }
                    .setNotifyExecutor { command ->
                        GlobalScope.launch(Dispatchers.Main) {
                            command.run()
                        }
                    }
                    .build()
            }

        dayPickerAdapter = DayPickerAdapter()
        dayPickerAdapter!!.submitList(pagedList)
        adapter = dayPickerAdapter
    }

    /**
     * Uses the Date as both key and item, so each later load continues from the first or last day
     * already loaded. One Calendar is shared across loads, so loadInitial starts from the moment
     * this source was created.
     */
    inner class DayDataSource: ItemKeyedDataSource<Date, Date>() {

        private val calendar: Calendar = Calendar.getInstance()

        override fun loadInitial(
            params: LoadInitialParams<Date>,
            callback: LoadInitialCallback<Date>
        ) {
            val result = mutableListOf<Date>()

            // With daysOffset 6 the calendar moves back to today minus 6. Each iteration then adds
            // a day before storing it, so the first item is today minus 5 and index 5 is today.
            calendar.add(Calendar.DAY_OF_MONTH, -1 * daysOffset)

            repeat(params.requestedLoadSize) {
                calendar.add(Calendar.DAY_OF_MONTH, 1)
                result.add(calendar.time.removeTime() ?: Date())
            }

            callback.onResult(result)
        }

        override fun loadAfter(params: LoadParams<Date>, callback: LoadCallback<Date>) {
            val result = mutableListOf<Date>()

            // The key is the last loaded day. Incrementing before each add keeps it from
            // repeating, e.g. key Mar 10 with size 20 yields Mar 11 through Mar 30.
            calendar.time = params.key

            repeat(params.requestedLoadSize) {
                calendar.add(Calendar.DAY_OF_MONTH, 1)
                result.add(calendar.time.removeTime() ?: Date())
            }

            callback.onResult(result)
        }

        override fun loadBefore(params: LoadParams<Date>, callback: LoadCallback<Date>) {
            val result = mutableListOf<Date>()

            // The key is the first loaded day. The loop walks backward from it, producing
            // newest-first dates that are reversed into ascending order before being prepended.
            calendar.time = params.key

            repeat(params.requestedLoadSize) {
                calendar.add(Calendar.DAY_OF_MONTH, -1)
                result.add(calendar.time.removeTime() ?: Date())
            }

            callback.onResult(result.reversed())
        }

        override fun getKey(item: Date): Date = item

    }

    inner class DayPickerAdapter: PagedListAdapter<Date, DayPickerAdapter.DayPickerHolder>(dayDiffCallback) {

        inner class DayPickerHolder(binding: ListItemDayPickerBinding): RecyclerView.ViewHolder(binding.root) {
            val tvDayNumber: TextView = binding.tvDayNumber
            val tvDayText: TextView = binding.tvDayText
            val dayPickerContainer: MaterialCardView = binding.dayPickerContainer
        }

        private var unselectedItemElevation = 0f

        /**
         * Converts the pixel size to a float for MaterialCardView.cardElevation.
         */
        private val selectedItemElevation = context.resources.getDimensionPixelSize(R.dimen.day_picker_selected_item_elevation).toFloat()

        /**
         * Compared by epoch milliseconds in onBindViewHolder. Loaded dates have their time
         * removed, so at most one day in the list matches.
         */
        var selectedDate: Date? = null

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DayPickerHolder {
            val itemBinding = ListItemDayPickerBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            return DayPickerHolder(itemBinding)
        }

        override fun onBindViewHolder(holder: DayPickerHolder, position: Int) {
            getItem(position)?.let { date ->
                holder.tvDayNumber.text = DateFormat.format("d", date)
                holder.tvDayText.text = DateFormat.format("EEE", date)

                val current = selectedDate
                if (current != null && date.time == current.time) {
                    holder.dayPickerContainer.cardElevation = selectedItemElevation
                    // The color fields are assigned in initialize before the adapter is created,
                    // so these early returns are not taken there.
                    holder.dayPickerContainer.setCardBackgroundColor(selectedItemBackgroundColor ?: return)
                    holder.tvDayNumber.setTextColor(selectedItemTextColor ?: return)
                    holder.tvDayText.setTextColor(selectedItemTextColor ?: return)
                    holder.tvDayText.typeface = selectedTextNumberFont
                } else {
                    holder.dayPickerContainer.cardElevation = unselectedItemElevation
                    holder.dayPickerContainer.setCardBackgroundColor(unselectedItemBackgroundColor ?: return)
                    holder.tvDayNumber.setTextColor(unselectedItemTextColor ?: return)
                    holder.tvDayText.setTextColor(unselectedItemTextColor ?: return)
                    holder.tvDayText.typeface = unselectedTextNumberFont
                }

                // The listener is set again on each bind, so a recycled view reports the date it
                // currently shows. notifyDataSetChanged rebinds every visible item so the
                // highlight moves.
                holder.itemView.setOnClickListener {
                    selectedDate = date
                    notifyDataSetChanged()
                    callback?.onDateChange(date)
                }
            }
        }


    }

    interface Callback {
        fun onDateChange(date: Date)
    }

    companion object {

        /**
         * Declared in the companion object so it can be passed to the PagedListAdapter constructor
         * before any instance state exists.
         */
        val dayDiffCallback = object : DiffUtil.ItemCallback<Date>() {

            override fun areItemsTheSame(oldItem: Date, newItem: Date): Boolean {
                // Items are matched by calendar day, so two dates on the same day with different
                // times count as the same item.
                return oldItem.toStringFormat("MM/dd/yyyy") == newItem.toStringFormat("MM/dd/yyyy")
            }

            // Contents compare the full Date, so a changed time of day on the same day triggers a
            // rebind.
            override fun areContentsTheSame(oldItem: Date, newItem: Date): Boolean = oldItem == newItem
        }

    }

}
