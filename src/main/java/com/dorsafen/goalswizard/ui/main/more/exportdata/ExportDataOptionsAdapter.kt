package com.dorsafen.goalswizard.ui.main.more.exportdata

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.dorsafen.goalswizard.R

/**
 * Each entry holds a label, comma-separated export keys and a selected flag. Switch changes are
 * written back into this same list, so whoever owns it sees them.
 */
class ExportDataOptionsAdapter(
    private val dataSet: MutableList<Triple<String, String, Boolean>>
) :
    RecyclerView.Adapter<ExportDataOptionsAdapter.ExportDataOptionsViewHolder>() {

    /**
     * Provide a reference to the type of views that you are using (custom ViewHolder).
     */
    class ExportDataOptionsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvLabel: TextView = itemView.findViewById(R.id.label_tv)
        val swState: SwitchCompat = itemView.findViewById(R.id.my_journal_sw)
        val dividerBottom: View = itemView.findViewById(R.id.divider_view)
    }

    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ExportDataOptionsViewHolder {
        // Create a new view, which defines the UI of the list item
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_export_data, parent, false)

        return ExportDataOptionsViewHolder(view)
    }

    // Replace the contents of a view (invoked by the layout manager)
    override fun onBindViewHolder(viewHolder: ExportDataOptionsViewHolder, position: Int) {
        // Get element from your dataset at this position and replace the
        // contents of the view with that element
        val data: Triple<String, String, Boolean> =
            dataSet[position]

        viewHolder.tvLabel.text = data.first
        viewHolder.swState.setOnCheckedChangeListener(null)
        viewHolder.swState.isChecked = data.third
        // Triple is immutable, so the entry is replaced whole. Only the flag changes; the label
        // and keys are copied from the bound entry.
        viewHolder.swState.setOnCheckedChangeListener { switch, state ->
            dataSet[position] = Triple(
                data.first,
                data.second,
                state
            )
        }

        // The last item has no bottom divider
        viewHolder.dividerBottom.visibility =
            if (position == itemCount - 1) View.GONE else View.VISIBLE
    }

    // Return the size of your dataset (invoked by the layout manager)
    override fun getItemCount() = dataSet.size

}
