package com.dorsafen.goalswizard.ui.main.journal.diary

import android.view.ContextThemeWrapper
import androidx.appcompat.app.AlertDialog
import com.dorsafen.goalswizard.ApplicationUtil
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.wizard.DAL
import com.dorsafen.goalswizard.wizard.database.models.Account
import com.dorsafen.goalswizard.wizard.extensions.currentAccount

class AddDiaryFragmentPictureListener(
    private val fragment: AddDiaryFragment
) : PictureItemClickListener {

    /**
     * The position is fixed when the dialog opens. Nothing is deleted unless Yes is pressed.
     */
    override fun deleteItem(position: Int) {
        val message = AlertDialog.Builder(
            ContextThemeWrapper(fragment.requireContext(), R.style.AlertDialogCustom)
        )
            .setTitle(fragment.requireContext().getString(R.string.delete_picture))
            .setNegativeButton(fragment.requireContext().getString(R.string.no)) { _, _ -> }
            .setPositiveButton(fragment.requireContext().getString(R.string.yes)) { _, _ ->
                fragment.diaryViewModel.deletePicture(position)
            }
            .create()
        message.show()
    }

    override fun addPicture() {
        val account = Account.currentAccount()
        // Falls back to the authorized plan when there is no current account or its plan is null.
        val plan = (account?.plan) ?: DAL.instance.accountManager.authorizedPlan
        // Free plans get an upgrade dialog instead of the picture picker.
        if (plan == Account.Plan.Free) {
            val appName = ApplicationUtil.string.appNamePro()
            val planName = ApplicationUtil.string.advancedOrPremium()

            val message = fragment.getString(R.string.add_image_payment_message, planName)
            fragment.openDialog(appName, message)
        } else {
            // The picker is shown on the activity's fragment manager under the tag "dialog".
            fragment.itemListDialogFragment.show(
                fragment.requireActivity().supportFragmentManager,
                "dialog"
            )
        }
    }
}
