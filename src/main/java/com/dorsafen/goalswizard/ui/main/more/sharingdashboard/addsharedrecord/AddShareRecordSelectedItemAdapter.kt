/*
 * RecyclerView adapter that lists the chosen share objects, each with a tinted status label
 * (share, collaborate or assign) and a divider between rows. Each row's status comes from the
 * first half of its pair in `data`. Tapping the check icon asks the listener to unselect that
 * object. Tapping the label opens a popup of status choices, placed above or below the label.
 * Picking a choice retints and relabels the row at once and reports the new pair through
 * `setStatus`. The adapter never edits `data` itself.
 */
package com.dorsafen.goalswizard.ui.main.more.sharingdashboard.addsharedrecord

import android.content.Context
import android.content.res.ColorStateList
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.AddSharedRecordSelectedItemBinding
import com.dorsafen.goalswizard.databinding.DialogSharingDashboardBinding
import com.dorsafen.goalswizard.ui.dimBehind
import com.dorsafen.goalswizard.wizard.IShareObject

class AddShareRecordSelectedItemAdapter(
    private var data: MutableList<Pair<ObjectStatus, IShareObject>>,
    private var clickListener: AddShareRecordClickListener
) : RecyclerView.Adapter<AddShareRecordSelectedItemAdapter.SelectedViewHolder>() {
    class SelectedViewHolder(binding: AddSharedRecordSelectedItemBinding) :
        RecyclerView.ViewHolder(binding.root) {
        var collaboratorCheck: ImageView = binding.collaboratorCheckIv
        var collaboratorName: TextView = binding.collaboratorName
        var collaboratorStatus: TextView = binding.collaboratorStatus
        var viewDivider: View = binding.itemDivider
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SelectedViewHolder {
        val openTaskItemRowBinding =
            AddSharedRecordSelectedItemBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
        return SelectedViewHolder(openTaskItemRowBinding)
    }

    override fun onBindViewHolder(holder: SelectedViewHolder, position: Int) {
        val hasShareType = data[position].first
        val hasShareObject = data[position].second
        // `sharePagerType()` can be null, and then tapping the check icon does nothing.
        val type = hasShareObject.sharePagerType()

        holder.collaboratorName.text = hasShareObject.shareName()

        // The label text is resolved from string resources here, and `setStatusTextView` compares
        // against those same strings to pick the tint.
        setStatusTextView(getStatus(holder.itemView.context, hasShareType), holder.collaboratorStatus)

        holder.collaboratorCheck.setOnClickListener {
            if (type != null) {
                clickListener.unSelectedItem(Pair(type, hasShareObject))
            }
        }

        holder.collaboratorStatus.setOnClickListener {
            openTypeDialog(it.context, holder.collaboratorStatus, hasShareObject)
        }

        // The first row hides its divider, so dividers only appear between rows. Both branches set
        // visibility because recycled holders keep it from earlier binds.
        if (position == 0) {
            holder.viewDivider.visibility = View.GONE
        } else {
            holder.viewDivider.visibility = View.VISIBLE

        }
    }

    private fun getStatus(context: Context, hasShareType: ObjectStatus): String =
        when (hasShareType) {
            ObjectStatus.Share -> {
                context.getString(R.string.share)
            }
            ObjectStatus.Collaborate -> {
                context.getString(R.string.collaborate)
            }
            ObjectStatus.Assign -> {
                context.getString(R.string.assign)
            }
            else -> ""
        }

    private fun openTypeDialog(context: Context, textView: TextView, hasShareObject: IShareObject) {
        // The layout is inflated without a parent, so the popup's wrap-content size comes from the
        // layout itself.
        val mView = DialogSharingDashboardBinding.inflate(LayoutInflater.from(context), null, false)
        val dialogView = mView.root

        // For models of type "note" or "journal", the assign choice and the view below it are
        // hidden, leaving only share and collaborate.
        if (hasShareObject.modelType() == "note" || hasShareObject.modelType() == "journal") {
            mView.dialogHintAssignTv.visibility = View.GONE
            mView.shareBottomView.visibility = View.GONE
        }

        // The unshare hint is hidden in every popup this adapter opens.
        mView.dialogHintUnshareTv.visibility = View.GONE

        val popUp = PopupWindow(
            dialogView,
            android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
            android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
            true
        )

        // `y` is the label's top in window coordinates. On a 1800 px tall display the threshold is
        // 1200, so a label at y 1300 gets the popup opened above it.
        val location = IntArray(2)
        textView.getLocationInWindow(location)
        val y = location[1]
        val screenHeight = context.resources.displayMetrics.heightPixels
        val threshold = screenHeight * 2 / 3

        val layoutParams: LinearLayout.LayoutParams =
            mView.dialogContainer.layoutParams as LinearLayout.LayoutParams

        popUp.isTouchable = true
        popUp.isFocusable = true
        popUp.isOutsideTouchable = true

        // The choice handlers are wired before the popup is shown, and each handler dismisses the
        // popup first.
        popupItemClick(mView, popUp, textView, hasShareObject)

        // In the lower third of the screen the popup opens above the status view
        if (y > threshold) {
            mView.dialogBackground.background =
                ContextCompat.getDrawable(context, R.drawable.ic_popover_base_rotate)

            layoutParams.setMargins(0, 40, 0, 50)
            popUp.isTouchable = true
            popUp.isFocusable = true
            popUp.isOutsideTouchable = true
            // The x offset shifts the popup left of the label. For a 150 px wide label it is -(400
            // - 100) = -300. The -600 y offset lifts the popup above the anchor, to match the
            // rotated background.
            popUp.showAsDropDown(textView, -(400 - textView.width * 2 / 3), -600, Gravity.TOP)
        } else {
            mView.dialogBackground.background =
                ContextCompat.getDrawable(context, R.drawable.ic_popover_base)

            layoutParams.setMargins(0, 80, 0, 0)
            popUp.isTouchable = true
            popUp.isFocusable = true
            popUp.isOutsideTouchable = true
            popUp.showAsDropDown(textView, -(400 - textView.width * 2 / 3), 0, Gravity.BOTTOM)
        }
        // The params object was edited in place inside the branch, and is reassigned here so the
        // new margins take effect.
        mView.dialogContainer.layoutParams = layoutParams

        popUp.dimBehind()
    }

    private fun popupItemClick(
        mView: DialogSharingDashboardBinding,
        popUp: PopupWindow,
        textView: TextView,
        hasShareObject: IShareObject
    ) {
        mView.dialogHintShareTv.setOnClickListener {
            popUp.dismiss()
            // Only this label and the listener learn the new status. `data` still holds the old
            // one, so a later rebind of this row shows whatever the listener leaves in the list.
            setStatusTextView(textView.context.getText(R.string.share), textView)

            clickListener.setStatus(Pair(ObjectStatus.Share, hasShareObject))
        }

        mView.dialogHintCollaborateTv.setOnClickListener {
            popUp.dismiss()
            setStatusTextView(textView.context.getText(R.string.collaborate), textView)

            clickListener.setStatus(Pair(ObjectStatus.Collaborate, hasShareObject))
        }

        mView.dialogHintAssignTv.setOnClickListener {
            popUp.dismiss()
            setStatusTextView(textView.context.getText(R.string.assign), textView)

            clickListener.setStatus(Pair(ObjectStatus.Assign, hasShareObject))
        }
    }

    private fun setStatusTextView(text: CharSequence?, textView: TextView) {
        // The tint is chosen by comparing the text to each resource string. Unshare and any
        // unmatched text, including empty text, share the share colour.
        val color = when {
            (text == textView.context.getText(R.string.share)) -> {
                R.color.share_item_background_color
            }
            (text == textView.context.getText(R.string.collaborate)) -> {
                R.color.collaboration_item_background_color
            }
            (text == textView.context.getText(R.string.assign)) -> {
                R.color.orange
            }

            (text == textView.context.getText(R.string.unshare)) -> {
                R.color.share_item_background_color
            }
            else -> {
                R.color.share_item_background_color
            }
        }

        val colorStateList = ColorStateList.valueOf(
            ContextCompat.getColor(
                textView.context,
                color
            )
        )

        textView.backgroundTintList = colorStateList
        // A null text is shown as an empty label rather than passed to the view.
        if (text == null) textView.text = "" else textView.text = text
    }
}
