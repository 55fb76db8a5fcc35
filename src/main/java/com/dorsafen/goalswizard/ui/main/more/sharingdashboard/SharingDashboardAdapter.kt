/*
 * Renders a flat list of sharing rows where each pair holds a view type and its payload: contact
 * rows carry a Collaborator, add-shared rows carry a Collaborator, and item rows carry an
 * IShareObject. An item row's only link to its contact is list position, so it walks upward to the
 * nearest contact row. Backgrounds and the contact's icons depend on the row that follows. The
 * list order therefore encodes the grouping. Tapping an item's status opens a PopupWindow whose
 * choices write a ShareOption onto that collaborator and report it through clickListener. Contact
 * taps open name dialogs or forward add and open-list requests.
 */
package com.dorsafen.goalswizard.ui.main.more.sharingdashboard

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.DialogSharingDashboardBinding
import com.dorsafen.goalswizard.databinding.SharingDashboardAddSharedRecordBinding
import com.dorsafen.goalswizard.databinding.SharingDashboardContactBinding
import com.dorsafen.goalswizard.databinding.SharingDashboardItemBinding
import com.dorsafen.goalswizard.ui.dimBehind
import com.dorsafen.goalswizard.ui.main.MainActivity
import com.dorsafen.goalswizard.ui.main.shareobject.sharedialogs.AddNameDialog
import com.dorsafen.goalswizard.ui.main.shareobject.sharedialogs.EditNameClickDialog
import com.dorsafen.goalswizard.wizard.IShareObject
import com.dorsafen.goalswizard.wizard.database.models.Collaborator
import com.dorsafen.goalswizard.wizard.database.models.ShareObject
import com.dorsafen.goalswizard.wizard.database.models.ShareOption

/**
 * values may be null, in which case getItemCount reports 0 and no other method reads it. Each
 * pair's first value must be one of the companion view types, and the second value must match that
 * type's expected payload.
 */
class SharingDashboardAdapter(
    private val values: List<Pair<Int, @JvmSuppressWildcards Any?>>?,
    private val activity: Activity,
    val clickListener: SharingDashboardClickListener
) : RecyclerView.Adapter<SharingDashboardAdapter.BaseViewHolderSharingDashboard>() {

    /**
     * These are the Int values stored as the first element of each pair in values and returned
     * unchanged by getItemViewType.
     */
    companion object {
        const val VIEW_TYPE_CONTACT = 1
        const val VIEW_TYPE_ADD_SHARED_RECORD = 2
        const val VIEW_TYPE_ITEM = 3
    }

    @JvmSuppressWildcards
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolderSharingDashboard {
        val inflater = LayoutInflater.from(parent.context)
        // The else branch covers VIEW_TYPE_ITEM and any unrecognized type, so an unknown type is
        // built as an item row whose onBind then casts the payload to IShareObject.
        return when (viewType) {
            VIEW_TYPE_CONTACT -> {
                val binding = SharingDashboardContactBinding.inflate(
                    inflater,
                    parent,
                    false
                )
                ViewHolderContact(binding)
            }
            VIEW_TYPE_ADD_SHARED_RECORD -> {
                val binding = SharingDashboardAddSharedRecordBinding.inflate(
                    inflater,
                    parent,
                    false
                )
                ViewHolderAddShared(binding)
            }
            else -> {
                val binding = SharingDashboardItemBinding.inflate(
                    inflater,
                    parent,
                    false
                )
                ViewHolderItem(binding)
            }
        }
    }

    override fun onBindViewHolder(holder: BaseViewHolderSharingDashboard, position: Int) {
        holder.onBind(position)
    }

    override fun getItemCount(): Int {
        return values?.size ?: 0
    }

    override fun getItemViewType(position: Int): Int {
        // RecyclerView only asks for positions below getItemCount, which is 0 when values is null,
        // so the non-null assertion is reached only with a list present.
        return values!![position]!!.first
    }

    /**
     * Each subclass reads its own row data from the adapter's values by position instead of
     * receiving it from onBindViewHolder.
     */
    abstract class BaseViewHolderSharingDashboard(itemView: View) : RecyclerView.ViewHolder(itemView) {
        abstract fun onBind(position: Int)
    }

    /*
    CONTACT
     */

    inner class ViewHolderContact(binding: SharingDashboardContactBinding) :
        BaseViewHolderSharingDashboard(binding.root) {

        val labelSDName: TextView = binding.labelSharingDashboardName
        private val labelSDEmail: TextView = binding.labelSharingDashboardEmail
        private val actionAddShared: ImageView = binding.actionAddShared
        private val actionOpenSharedList: ImageView = binding.actionOpenSharedList

        override fun onBind(position: Int) {
            // A contact row's payload must be a Collaborator, otherwise this cast throws
            // ClassCastException.
            val collaborator = values!![position]!!.second as Collaborator

            // Label setup
            editName(labelSDName, collaborator.firstName, collaborator.secondName)
            labelSDEmail.text = collaborator.email

            // Icons setup
            if (values.size > (position + 1) && values[position + 1]!!.first == VIEW_TYPE_ADD_SHARED_RECORD) {
                // An add-shared row directly after this contact is treated as the expanded state:
                // the arrow points down and the add icon is hidden, since the add row below offers
                // the same action.
                actionOpenSharedList.setImageResource(R.drawable.ic_arrow_down)
                actionAddShared.visibility = View.GONE
            } else {
                actionOpenSharedList.setImageResource(R.drawable.ic_arrow_right_lists)
                actionAddShared.visibility = View.VISIBLE
            }

            // On click listeners
            labelSDName.setOnClickListener {
                editNameDialog(collaborator)
            }
            // Listeners are assigned again on every bind so that a recycled holder acts on the
            // collaborator of its current row, not one it showed earlier.
            actionAddShared.setOnClickListener {
                clickListener.onAddSharedRecord(collaborator)
            }
            actionOpenSharedList.setOnClickListener {
                // The same closeCollaborator call is made in both icon states; the listener
                // decides what a tap means.
                clickListener.closeCollaborator(collaborator)
            }
        }

        // Pop-up window to edit contact's name
        private fun editNameDialog(collaborator: Collaborator) {
            // The adapter's activity must be a MainActivity for this cast to succeed.
            val fragmentTransaction = (this@SharingDashboardAdapter.activity as MainActivity)
                .supportFragmentManager.beginTransaction()
            val editNameClickDialog = EditNameClickDialog(
                EditNameDialogListener(this, collaborator, this@SharingDashboardAdapter)
            )
            // A millisecond timestamp gives each shown dialog a distinct fragment tag.
            val fragmentTag = System.currentTimeMillis().toString()
            editNameClickDialog.show(fragmentTransaction, fragmentTag)
        }

        // Pop-up window to set contact's name
        fun addNameDialog(collaborator: Collaborator) {
            // Works the same way as editNameDialog, but opens an AddNameDialog for the
            // collaborator.
            val fragmentTransaction = (this@SharingDashboardAdapter.activity as MainActivity).supportFragmentManager.beginTransaction()
            val addNameDialog = AddNameDialog(
                collaborator,
                AddNameDialogListener(collaborator, this)
            )
            val fragmentTag = System.currentTimeMillis().toString()
            addNameDialog.show(fragmentTransaction, fragmentTag)
        }

        // Setup label
        fun editName(labelName: TextView, firstName: String?, secondName: String?) {
            // Examples: ("Ann", null) shows "Ann"; (null, "Lee") shows "Lee"; ("Ann", "Lee") shows
            // "Ann Lee"; and two empty names show the blue placeholder prompt.
            if (firstName.isNullOrEmpty() && secondName.isNullOrEmpty()) {
                labelName.text = labelName.context.getString(R.string.edit_sharing_dashboard_name)
                labelName.setTextColor(ContextCompat.getColor(labelName.context, R.color.text_blue))
            } else {
                if (secondName.isNullOrEmpty()) {
                    labelName.text = firstName
                } else {
                    labelName.text = if (firstName.isNullOrEmpty()) secondName else "$firstName $secondName"
                }
                // The colour is reset in this branch because a recycled label may still carry the
                // blue placeholder colour.
                labelName.setTextColor(ContextCompat.getColor(labelName.context, R.color.darkGreyColor))
            }
        }
    }

    /*
    ADD SHARED RECORD
     */

    inner class ViewHolderAddShared(binding: SharingDashboardAddSharedRecordBinding) :
        BaseViewHolderSharingDashboard(binding.root) {

        private val addSharedContainer: ConstraintLayout = binding.addSharedContainer

        override fun onBind(position: Int) {
            // The add-shared row's payload must also be a Collaborator, and it is passed unchanged
            // to onAddSharedRecord.
            val collaborator = values!![position]!!.second as Collaborator

            // This holder is not nested in ViewHolderItem, so this call resolves to the
            // adapter-level setItemContainerBackground. That function gives the row top corners
            // when an item row follows it.
            setItemContainerBackground(position, addSharedContainer)

            addSharedContainer.setOnClickListener {
                clickListener.onAddSharedRecord(collaborator)
            }
        }
    }

    /*
    ITEM
     */

    inner class ViewHolderItem(binding: SharingDashboardItemBinding) :
        BaseViewHolderSharingDashboard(binding.root) {

        private val sdItemContainer: ConstraintLayout = binding.sharingDashboardItemContainer
        private val sdItemType: TextView = binding.sharingDashboardItemType
        private val sdItemName: TextView = binding.sharingDashboardItemName
        private val sdStatus: TextView = binding.sharingDashboardStatus

        override fun onBind(position: Int) {
            // An item row's payload must implement IShareObject.
            val iShareObject = values!![position]!!.second as IShareObject
            // The collaborator is null when no contact row precedes this position.
            val collaborator = getCollaborator(position)
            // Every entry of sharedObjects() is cast to ShareObject. The first non-Owner,
            // non-Assigner entry whose lowercaseEmail equals the collaborator's email is used.
            // With a null collaborator, the comparison is made against null.
            val sharedObject = iShareObject.sharedObjects().firstOrNull {
                val shareObject = it as ShareObject
                shareObject.lowercaseEmail == collaborator?.email &&
                        shareObject.type != "Owner" &&
                        shareObject.type != "Assigner"
            } as ShareObject?

            sdItemName.text = iShareObject.shareName()
            // Without a matching share entry, the type and status are cleared, the background is
            // set and status taps do nothing for this row.
            if (sharedObject == null) {
                sdItemType.text = ""
                setStatusTextView(null, sdStatus)
                setItemContainerBackground(position, sdItemContainer)
                sdStatus.setOnClickListener(null)
                return
            }
            // The type label is derived from the matched share's modelType, not from the
            // IShareObject.
            sdItemType.text = ShareObject.localizedModelType(sharedObject.modelType, itemView.context)
            // A null share type becomes an empty string, which shareTypeName maps to the share
            // label.
            setStatusTextView(shareTypeName(sharedObject.type ?: "", sdStatus), sdStatus)
            setItemContainerBackground(position, sdItemContainer)

            sdStatus.setOnClickListener {
                val context = it.context
                // Without a preceding contact, the status tap does nothing, because the popup
                // needs a collaborator to update.
                collaborator ?: return@setOnClickListener
                openTypeDialog(context, sdStatus, iShareObject, collaborator)
            }
        }

        // Returns collaborator that is above current item in the list
        private fun getCollaborator(position: Int): Collaborator? {
            // Scans backward from the row just above. For example, the rows contact, add-shared,
            // item, item give the row at position 3 the contact at position 0. A position with no
            // contact above returns null.
            for (i in position - 1 downTo 0) {
                if (values!![i]!!.first == VIEW_TYPE_CONTACT) {
                    return values[i]!!.second as Collaborator
                }
            }
            return null
        }

        @JvmSuppressWildcards
        private fun setItemContainerBackground(position: Int, constraintLayout: ConstraintLayout) {
            // Within ViewHolderItem, this version shadows the adapter's function. An item followed
            // by another item gets square corners; the last item in a run gets rounded bottom
            // corners, which closes the group visually.
            if (values!!.size > (position + 1) && values[position + 1]!!.first == VIEW_TYPE_ITEM) {
                constraintLayout.setBackgroundResource(R.drawable.item_shape_no_corner)
            } else {
                constraintLayout.setBackgroundResource(R.drawable.background_bottom_corners_8)
            }
        }

        // Populates and opens a popup menu with window
        private fun openTypeDialog(
            context: Context,
            viewItemStatus: TextView,
            iShareObject: IShareObject,
            collaborator: Collaborator
        ) {
            val layoutInflater = LayoutInflater.from(context)
            val mView = DialogSharingDashboardBinding.inflate(layoutInflater, null, false)
            val dialogMainView = mView.root

            // Journal and note objects, and objects assigned to the current user, get a popup
            // without the assign option or its bottom view.
            if (iShareObject.modelType() == "journal" || iShareObject.modelType() == "note" || iShareObject.isAssignedToMe()) {
                mView.dialogHintAssignTv.visibility = View.GONE
                mView.shareBottomView.visibility = View.GONE
            }

            // Passing true makes the popup focusable, so it takes input until it is dismissed.
            val popUp = PopupWindow(dialogMainView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true)
            val locations = IntArray(2)
            viewItemStatus.getLocationInWindow(locations)

            val secondPositionY = locations[1]
            // On a screen 2400 px tall the threshold is 1600, so a status view whose top is lower
            // than 1600 px in the window gets the popup placed above it.
            val stopHeightAndroid = context.resources.displayMetrics.heightPixels * 2 / 3
            val layoutParams = mView.dialogContainer.layoutParams as LinearLayout.LayoutParams

            popUp.isTouchable = true
            popUp.isFocusable = true
            popUp.isOutsideTouchable = true
            // The option listeners are wired before the popup is shown, and each one dismisses
            // this same popUp instance.
            popupItemClick(mView, popUp, viewItemStatus, iShareObject, collaborator)

            // Set position above or below depending on whether the item is in the lower third of the screen
            if (secondPositionY > stopHeightAndroid) {
                // The rotated background and the -600 vertical offset lift the popup above the
                // status view, because there is too little room below it.
                mView.dialogBackground.background = ContextCompat.getDrawable(context, R.drawable.ic_popover_base_rotate)
                layoutParams.setMargins(0, 40, 0, 50)
                popUp.isTouchable = true
                popUp.isFocusable = true
                popUp.isOutsideTouchable = true
                // The horizontal offset aligns the popup with the status view. For example, a
                // status view 300 px wide gives -(400 - 200) = -200, shifting the popup 200 px
                // left.
                popUp.showAsDropDown(viewItemStatus, -(400 - viewItemStatus.width * 2 / 3), -600, Gravity.TOP)
            } else {
                mView.dialogBackground.background = ContextCompat.getDrawable(context, R.drawable.ic_popover_base)
                layoutParams.setMargins(0, 80, 0, 0)
                popUp.isTouchable = true
                popUp.isFocusable = true
                popUp.isOutsideTouchable = true
                popUp.showAsDropDown(viewItemStatus, -(400 - viewItemStatus.width * 2 / 3), 0, Gravity.BOTTOM)
            }
            // Assigning the mutated params back makes the container apply the new margins;
            // changing the object alone does not request a layout.
            mView.dialogContainer.layoutParams = layoutParams

            popUp.dimBehind()
        }

        // Used when one of the items in the popup menu is tapped
        private fun popupItemClick(
            mView: DialogSharingDashboardBinding,
            popUp: PopupWindow,
            viewItemStatus: TextView,
            iShareObject: IShareObject,
            collaborator: Collaborator
        ) {

            // Every option runs through this helper: it closes the popup, shows the new label and
            // tint, stores the option on the collaborator, and then notifies the listener with the
            // object and collaborator.
            fun set(view: View, text: CharSequence, shareOption: ShareOption) {
                popUp.dismiss()
                setStatusTextView(text, viewItemStatus)
                // The choice is written to the collaborator object itself, so the listener
                // receives it through the collaborator rather than as a separate argument.
                collaborator.shareType = shareOption

                clickListener.shareObjectTypeDidChange(iShareObject, collaborator)
            }

            mView.dialogHintShareTv.setOnClickListener {
                set(it, viewItemStatus.context.getText(R.string.share), ShareOption.Share)
            }

            mView.dialogHintCollaborateTv.setOnClickListener {
                set(it, viewItemStatus.context.getText(R.string.collaborate), ShareOption.Collaborate)
            }

            mView.dialogHintAssignTv.setOnClickListener {
                set(it, viewItemStatus.context.getText(R.string.assign), ShareOption.Assign)
            }

            // Unshare is stored as ShareOption.None while the status shows the unshare label.
            mView.dialogHintUnshareTv.setOnClickListener {
                set(it, viewItemStatus.context.getText(R.string.unshare), ShareOption.None)
            }
        }

        // Setup colors of the button that leads to the popup menu for the given item
        private fun setStatusTextView(text: CharSequence?, textView: TextView) {
            // The colour is chosen by comparing the text with the localized labels. Share,
            // unshare, null and any unmatched text all get the share colour; collaborate and
            // assign get their own colours.
            val color = when {
                text == textView.context.getText(R.string.share) -> {
                    R.color.share_item_background_color
                }
                text == textView.context.getText(R.string.collaborate) -> {
                    R.color.collaboration_item_background_color
                }
                text == textView.context.getText(R.string.assign) -> {
                    R.color.orange
                }
                text == textView.context.getText(R.string.unshare) -> {
                    R.color.share_item_background_color
                }
                else -> {
                    R.color.share_item_background_color
                }
            }
            val tintColor = ColorStateList.valueOf(ContextCompat.getColor(textView.context, color))
            textView.backgroundTintList = tintColor
            // A null text clears the label, which is how rows with no matching share are shown.
            textView.text = text ?: ""
        }
    }

    /*
    SERVICE FUNCTIONS
     */

    // Rounds the top corners when an item row follows, otherwise uses the plain item shape
    private fun setItemContainerBackground(position: Int, constraintLayout: ConstraintLayout) {
        // A null values list counts as size 0, so the plain item shape is used.
        if ((values?.size ?: 0) > (position + 1) && values?.get(position + 1)?.first == VIEW_TYPE_ITEM) {
            constraintLayout.setBackgroundResource(R.drawable.background_top_corners_8)
        } else {
            constraintLayout.setBackgroundResource(R.drawable.item_shape)
        }
    }

    // Returns the label for the current type of item in the popup menu for the given item
    fun shareTypeName(type: String, textView: TextView): CharSequence {
        // The match is case-sensitive and checks "Share" first, so a type containing both words
        // maps to share. Any other type, including an empty string, also falls back to the share
        // label.
        return when {
            type.contains("Share") -> {
                textView.context.getText(R.string.share)
            }
            type.contains("Collaborate") -> {
                textView.context.getText(R.string.collaborate)
            }
            else -> {
                textView.context.getText(R.string.share)
            }
        }
    }
}
