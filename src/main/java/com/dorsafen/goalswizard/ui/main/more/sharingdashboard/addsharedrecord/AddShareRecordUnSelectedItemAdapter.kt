/*
 * Shows one row per share object with its name and a check icon, and passes a tapped row's pager
 * type and object back through the click listener. Each bind reads only the object half of the
 * pair, sets the name, wires the icon's tap and sets the divider's visibility.
 */
package com.dorsafen.goalswizard.ui.main.more.sharingdashboard.addsharedrecord

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dorsafen.goalswizard.databinding.AddSharedRecordUnselectedItemBinding
import com.dorsafen.goalswizard.wizard.IShareObject

class AddShareRecordUnSelectedItemAdapter(
    private var data: List<Pair<ObjectStatus, IShareObject>>,
    private var clickListener: AddShareRecordClickListener
):
    RecyclerView.Adapter<AddShareRecordUnSelectedItemAdapter.SelectedViewHolder>() {


    class SelectedViewHolder(binding: AddSharedRecordUnselectedItemBinding):
        RecyclerView.ViewHolder(binding.root) {
            var collaboratorCheck: ImageView = binding.collaboratorCheckIv
            var collaboratorName: TextView = binding.collaboratorName
            var viewDivider: View = binding.itemDivider
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SelectedViewHolder {
        val binding = AddSharedRecordUnselectedItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return SelectedViewHolder(binding)
    }

    override fun onBindViewHolder(holder: SelectedViewHolder, position: Int) {
        val shareObject = data[position].second
        // The type is read once per bind and captured by the tap lambda, so a tap reports the type
        // the object had at bind time.
        val sentByObjectType: SharePagerType? = shareObject.sharePagerType()
        holder.collaboratorName.text = shareObject.shareName()
        // Each bind replaces the listener, so a reused holder never reports its previous row's
        // object.
        holder.collaboratorCheck.setOnClickListener {
            // Objects without a pager type cannot be selected
            if (sentByObjectType != null) {
                clickListener.selectedItem(Pair(sentByObjectType, shareObject))
            }
        }

        // Both branches set visibility because reused holders keep their old state, so position 0
        // hides the divider and position 1 shows it.
        when (position) {
            0 -> {
                holder.viewDivider.visibility = View.GONE
            }
            else -> {
                holder.viewDivider.visibility = View.VISIBLE
            }
        }
    }

    /**
     * An empty list shows no rows.
     */
    override fun getItemCount(): Int {
        return data.size
    }

}
