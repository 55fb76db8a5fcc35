/*
 * Displays one journal note and the actions a user can take on it. The note id comes from the
 * fragment arguments in onCreate, where the view model is initialized. By the time onViewCreated
 * subscribes to its LiveData fields (icon, category, text, status, date, tags, picture and
 * recordings), their values can go straight into the bound views. A "more" button opens a popup
 * whose rows edit, share, print or delete the note, and the toolbar menu offers back and print.
 * The fragment also serves the social share interface by handing over its note container view, the
 * category as subject and the note text as body.
 */
package com.dorsafen.goalswizard.ui.main.journal.notes

import android.graphics.Typeface
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.viewModels

import com.google.android.material.chip.ChipGroup
import com.singular.sdk.Singular
import com.dorsafen.goalswizard.ApplicationUtil
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.DialogEditBinding
import com.dorsafen.goalswizard.databinding.ListItemNotesBinding
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.ui.dimBehind
import com.dorsafen.goalswizard.ui.main.sendprint.SendPrintManager
import com.dorsafen.goalswizard.ui.main.sendprint.SocialShareInterface
import com.dorsafen.goalswizard.ui.main.shareobject.sharedialogs.OpenDialog
import com.dorsafen.goalswizard.ui.main.voicerecord.player.PlayerAdapter
import com.dorsafen.goalswizard.ui.main.voicerecord.player.PlayerClickListener
import com.dorsafen.goalswizard.ui.main.voicerecord.player.PlayerHelper
import com.dorsafen.goalswizard.wizard.DAL
import com.dorsafen.goalswizard.wizard.database.models.Account
import com.dorsafen.goalswizard.wizard.database.models.File
import com.dorsafen.goalswizard.wizard.database.models.Note
import com.dorsafen.goalswizard.wizard.database.models.NoteType
import com.dorsafen.goalswizard.wizard.extensions.currentAccount
import com.dorsafen.goalswizard.wizard.loadImage
import com.dorsafen.goalswizard.wizard.toDate
import com.dorsafen.goalswizard.wizard.toStringFormat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.json.JSONObject

class NoteItemFragment : BaseFragment(false), SocialShareInterface{

    /**
     * Holds the view binding only between onCreateView and onDestroyView; it is set to null in
     * onDestroyView so the destroyed view hierarchy is not kept alive.
     */
    private var _binding: ListItemNotesBinding? = null
    /**
     * Non-null accessor for the binding; reading it before onCreateView or after onDestroyView
     * throws, so it belongs only in view-lifecycle callbacks and view listeners.
     */
    private val binding get() = _binding!!

    /**
     * Scoped to this fragment, so it survives configuration changes and is initialized from the
     * arguments in onCreate before any observer is attached.
     */
    internal val noteDetailsViewModel: NoteDetailsViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        // Bundle.getLong returns 0 when a key is absent, so a missing "selectedNoteId" reads as 0
        // and sends control to the noteObjectID branch below.
        val id = arguments?.getLong("selectedNoteId")
        val noteObjectId = arguments?.getLong("noteObjectID")

        // A zero id means the caller passed the note by object id instead; for example, arguments
        // with selectedNoteId absent and noteObjectID 42 initialize the view model with 42.
        if (id == 0L) {
            noteDetailsViewModel.initialize(noteObjectId!!)
        } else {
            noteDetailsViewModel.initialize(id!!)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        setTitle(R.string.note)
        _binding = ListItemNotesBinding.inflate(inflater, container, false)
        return _binding?.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Repeats the id choice made in onCreate: for selectedNoteId 0 the noteObjectID is used,
        // and if the arguments are null the result falls back to 0.
        val id = arguments?.getLong("selectedNoteId")
        val noteObjectId = arguments?.getLong("noteObjectID")

        val selectedId = if (id != null && id.toInt() == 0) noteObjectId ?: 0L else id ?: 0L

        // Loads the recordings attached to the chosen note so that the noteAudioFile observer
        // below receives them.
        noteDetailsViewModel.updateAudioList(selectedId)

        binding.noteTypeTv.visibility = View.VISIBLE
        binding.journalNoteDateTv.visibility = View.GONE
        binding.journalNoteMoreIv.visibility = View.VISIBLE

        // Null icons are skipped, leaving the category image as laid out.
        noteDetailsViewModel.icon.observe(viewLifecycleOwner) {
            if (it != null) {
                binding.journalNoteCatIv.setImageResource(getIconId(it))
            }
        }
        noteDetailsViewModel.category.observe(viewLifecycleOwner) {
            binding.noteTypeTv.text = it
        }
        noteDetailsViewModel.note.observe(viewLifecycleOwner) {
            binding.journalNoteDescTv.text = it
        }
        // bindNoteAccess is called with a non-null assertion, so a null status value emitted here
        // throws.
        noteDetailsViewModel.noteStatus.observe(viewLifecycleOwner, {
            bindNoteAccess(it!!)
        })

        noteDetailsViewModel.date.observe(viewLifecycleOwner) {
            // Any exception raised while converting or formatting the date is caught and printed,
            // leaving the subtitle unchanged; a null date sets a null subtitle. The pattern gives
            // the full weekday name, a bar, the abbreviated month, the day and the four-digit
            // year.
            try {
                val str = it?.let {
                    it.toDate()?.toStringFormat("EEEE | MMM d, yyyy")
                }
                setSubtitle(str)
            }
            catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        noteDetailsViewModel.tag.observe(viewLifecycleOwner) {
            // Tags arrive as one comma-separated string, and an empty string leaves the current
            // chips in place. Existing chips are removed first so repeated emissions do not stack,
            // e.g. "work,health" yields exactly two tag views. A null value clears the chips and
            // adds none, because createTextView returns early on a null list.
            if (it != "") {
                val ar = it?.split(",")

                // Add new text view to show text value of chip
                if (binding.chgTag.childCount>0)
                    binding.chgTag.removeAllViews()

                createTextView(ar, binding.chgTag)
            }
        }

        // Only a non-null picture reveals the image container; otherwise the container keeps its
        // laid-out visibility.
        noteDetailsViewModel.noteImageFile.observe(viewLifecycleOwner) {
            if (it != null) {
                loadImage(context, it, it.toBitmap(), null, binding.noteDetailIv)
                binding.noteDetailImgContainer.visibility = View.VISIBLE
            }
        }

        // Audio list
        val adapter = PlayerAdapter(object : PlayerClickListener {
            override fun showProgressBar() {
            }

            override fun onPlayClick() {
            }

            // When a recording is deleted from the list, the audio list is reloaded using the
            // deleted file's modelId, which emits again to the noteAudioFile observer.
            override fun deleteItem(file: File) {
                noteDetailsViewModel.updateAudioList(file.modelId)
            }
        })
        binding.rvVoiceRecords.adapter = adapter

        // The adapter is reset only when the emitted list is not equal to what it already holds,
        // avoiding needless rebinding; a null list throws at the assertion.
        noteDetailsViewModel.noteAudioFile.observe(viewLifecycleOwner) { items ->
            if (adapter.getData() != items)
            {
                adapter.setDataSet(items!!)
            }
        }

        // The popup opens only once the view model has a selected note. The note's read-only flag
        // becomes isWithDelete, which leaves only the delete row visible.
        binding.journalNoteMoreIv.setOnClickListener { clickView ->
            noteDetailsViewModel.selectedNote?.let {

                createPopup(clickView, it, it.isReadOnly)
            }
        }

        // The header background depends on the build flavor name; any flavor other than the two
        // listed uses the default drawable.
        binding.groupHeader.background = ContextCompat.getDrawable(
                requireContext(), when (ApplicationUtil.flavor){
            "SuccessWizard" -> R.drawable.journal_item_top_background_sw
            "ProductivityWizard" -> R.drawable.journal_item_top_background_pw
            else -> R.drawable.journal_item_top_background_gw
        }
                                                                  )

    }

    /**
     * Builds a popup anchored to the tapped view. When isWithDelete is true, the edit, share and
     * print rows are hidden and modCount drops from 4 to 1 for the height estimate. The popup
     * opens above the anchor when the anchor sits in the lower third of the window and below it
     * otherwise, with a matching background and margin. Click handlers are attached before the
     * container's layout params are written back and the window behind is dimmed.
     */
    private fun createPopup(clickView: View, note: Note, isWithDelete: Boolean) {
        val edBinding: DialogEditBinding = DialogEditBinding.inflate(LayoutInflater.from(context),
                null, false)
        var popUp = PopupWindow(
                edBinding.root,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                true
                               )

        val rec = intArrayOf(0, 0)

        // Only the vertical position (index 1) of the anchor in its window is used below.
        clickView.getLocationInWindow(rec)

        val loc = rec[1]
        val divider = 4
        val modCount = if (isWithDelete) 1 else divider
        // The threshold is two thirds of the display height; e.g. with an 1800 px display it is
        // 1200, so an anchor at y 1300 opens the popup upward and one at y 600 opens it downward.
        val screenHeightCheck = (resources.displayMetrics.heightPixels * 2) / 3
        val aLayoutParams = edBinding.dialogContainer.layoutParams as LinearLayout.LayoutParams
        edBinding.editBottomView.visibility = if (isWithDelete)
            View.INVISIBLE
        else
            View.VISIBLE

        edBinding.dialogHintEditTv.visibility = if (isWithDelete)
            View.GONE
        else
            View.VISIBLE
        if (!isWithDelete)
            edBinding.dialogHintEditIv.setImageResource(R.drawable.ic_am_edit)

        edBinding.shareBottomView.visibility = if (isWithDelete)
            View.GONE
        else
            View.VISIBLE
        edBinding.dialogHintShareContainer.visibility = if (isWithDelete)
            View.GONE
        else
            View.VISIBLE
        // change image of item
        if (!isWithDelete)
            edBinding.dialogHintShareIv.setImageResource(R.drawable.ic_am_share)

        edBinding.socialShareBottomView.visibility = if (isWithDelete)
            View.GONE
        else
            View.VISIBLE
        edBinding.dialogHintSocialShareContainer.visibility = if (isWithDelete)
            View.GONE
        else
            View.VISIBLE
        if (!isWithDelete)
            edBinding.dialogHintSocialShareIv.setImageResource(R.drawable.ic_am_sendprint)

        // change image of item
        edBinding.dialogHintDeleteIv.setImageResource(R.drawable.ic_am_delete)

        popUp.isTouchable = true
        popUp.isFocusable = true
        popUp.isOutsideTouchable = true

        // Upward case: the popup is offset upward by its estimated height. With hypothetical
        // dimensions of container 100, background 20, divider 2 and row 40 px, and all four rows
        // shown, the height is 100 + 20 + 2*4 + 40*4 + 70 = 358 px.
        if (loc > screenHeightCheck) {
            // 70 is an extra buffer on top of the summed item heights
            val height = (resources.getDimensionPixelSize(R.dimen.dialog_edit_dialog_container_height)
                    + resources.getDimensionPixelSize(R.dimen.dialog_edit_dialog_background_height)
                    + resources.getDimensionPixelSize(R.dimen.dialog_edit_view_divider_height) * modCount
                    + resources.getDimensionPixelSize(R.dimen.dialog_edit_text_view_height) * modCount
                    + 70)

            edBinding.dialogBackground.background = ContextCompat.getDrawable(requireContext(),
                    R.drawable.ic_popover_base_rotate)
            // The bottom margin is 20 px when only the delete row shows and 80 px otherwise,
            // matching the rotated background used for the upward case.
            aLayoutParams.setMargins(0, 0, 0, if (isWithDelete) 20 else 80)

            popUp.isTouchable = true
            popUp.isFocusable = true
            popUp.isOutsideTouchable = true
            popUp.showAsDropDown(clickView, -300, -height, Gravity.TOP)

        } else {
            edBinding.dialogBackground.background = ContextCompat.getDrawable(requireContext(),
                    R.drawable.ic_popover_base)
            // The downward case mirrors the upward one, with a top margin instead and fixed
            // offsets of 300 px left and 85 px up.
            aLayoutParams.setMargins(0, if (isWithDelete) 20 else 80, 0, 0)

            popUp.isTouchable = true
            popUp.isFocusable = true
            popUp.isOutsideTouchable = true
            popUp.showAsDropDown(clickView, -300, -85, Gravity.BOTTOM)
        }
        popupItemClick(edBinding, popUp)


        // The margins set above take effect only once the modified params are assigned back to the
        // container.
        edBinding.dialogContainer.layoutParams = aLayoutParams

        popUp.dimBehind()
    }

    /**
     * Wires the four popup rows, and each click dismisses the popup first. The note returned by
     * goToEditNote is fetched once, when the popup is built, so the edit and share handlers act on
     * that value.
     */
    private fun popupItemClick(edBinding: DialogEditBinding, popUp: PopupWindow) {
        val selectedNote = noteDetailsViewModel.goToEditNote()
        edBinding.dialogHintEditTv.setOnClickListener {
            popUp.dismiss()
            // The edit screen receives the note by object id, under the same noteObjectID key that
            // this fragment reads from its own arguments.
            val bundle = bundleOf("noteObjectID" to selectedNote?.objectId)
            navController?.navigate(R.id.noteItemFragment_to_editNoteFragment, bundle)
        }

        edBinding.dialogHintShareTv.setOnClickListener {
            popUp.dismiss()
            val account = Account.currentAccount()
            // With no current account, the plan comes from the account manager's authorized plan.
            // Any plan other than Premium shows the upgrade dialog instead of opening sharing.
            val plan = account?.plan ?: DAL.instance.accountManager.authorizedPlan

            if(plan != Account.Plan.Premium) {
                val appName = ApplicationUtil.string.appNamePremium
                val msg = getString(R.string.to_share_a_notes_please_upgrade_to_app, appName)
                openDialog(appName, msg)
            } else {
                navController?.navigate(R.id.action_noteFragment_to_shareFragment,
                                        bundleOf("objectId" to selectedNote?.objectId,
                                                 "objectType" to "note"))
            }
        }

        edBinding.dialogHintSocialShareTv.setOnClickListener{
            popUp.dismiss()
            openPrintDialog(this@NoteItemFragment)
        }

        // Deletion runs only after the user confirms, and the negative button does nothing beyond
        // closing the dialog. The suspend delete is launched on the main dispatcher from
        // GlobalScope, so it is not bound to this fragment's lifecycle.
        edBinding.dialogHintDeleteTv.setOnClickListener {
            popUp.dismiss()
            AlertDialog
                    .Builder(ContextThemeWrapper(requireContext(), R.style.AlertDialogCustom))
                    .setTitle(getString(R.string.delete))
                    .setMessage(getString(R.string.are_you_sure_want_to_delete_this_journal_note))
                    .setNegativeButton(getString(R.string.no)) { _, _ -> }
                    .setPositiveButton(getString(R.string.yes)) { _, _ ->
                        GlobalScope.launch(Dispatchers.Main) {

                            deleteNote()
                        }
                    }.create().show()
        }
    }

    /**
     * Records a "subscription_impression" analytics event carrying the triggering message and this
     * screen's event name. It then shows an alert whose OK button opens the upgrade page with the
     * same bundle.
     */
    private fun openDialog(appName: String, msg: String) {
        val bundle = bundleOf(
                Pair("triggered_by", msg),
                Pair("previous_screen", screenEventName),
                             )
        val analyticsData = JSONObject()
        analyticsData.put("layout", "Upgrade Account Popup")
        analyticsData.put("triggered_by", bundle.getString("triggered_by"))
        analyticsData.put("previous_screen", bundle.getString("previous_screen"))

        Singular.eventJSON("subscription_impression", analyticsData)

        AlertDialog
                .Builder(ContextThemeWrapper(requireContext(), R.style.AlertDialogCustom))
                .setTitle(appName)
                .setMessage(msg)
                .setPositiveButton(getString(R.string.ok)) { _, _ ->
                    openUpgradeAccountPage(R.id.noteItemFragment,
                                           R.id.notesFragment_to_accountStatusFragment,
                                           R.id.notesFragment_to_accountStatusNewFragment, bundle)

                }.create().show()
    }

    /**
     * Maps the note type's string id to its icon; any id not listed falls back to the no-category
     * icon.
     */
    private fun getIconId(noteType: NoteType): Int {

        return when (noteType.strId) {
            "question" -> R.drawable.ic_questions
            "idea" -> R.drawable.ic_ideas
            "note" -> R.drawable.ic_note
            "thank" -> R.drawable.ic_thanks
            "concern" -> R.drawable.ic_concerns
            else -> R.drawable.ic_note_no_category
        }
    }

    /**
     * Adds one styled text view per tag to the chip group, in list order; a null list adds
     * nothing. All views share one layout params object, which gives each a 10 px right margin.
     */
    private fun createTextView(
            parts : List<String>?,
            linearLayout: ChipGroup
                              ) {
        val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
                                              )
        params.setMargins(0,0,10,0)
        if (parts == null) return
        for (myitem in parts.indices){
            val textBox = TextView(context)
            textBox.layoutParams = params
            textBox.alpha = 0.8f
            textBox.background = ContextCompat.getDrawable(requireContext(), R.drawable.button_style_color)
            textBox.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_color))
            textBox.setTypeface(Typeface.create("sf_pro_display_regular-serif-light", Typeface.NORMAL))
            textBox.textSize = 13F
            textBox.setPadding(8,2,8,2)
            textBox.text = parts[myitem]
            linearLayout.addView(textBox)
        }
    }

    /**
     * The checks run in priority order, so a note matching several flags gets the first label; a
     * read-only note shows the shared label even if it is also a collaborator note. When no flag
     * matches, the badge is hidden.
     */
    private fun bindNoteAccess(note: Note) {
        if(note.isReadOnly) {
            binding.noteStatus.text = requireContext().getString(R.string.shared)
            binding.noteStatus.visibility = View.VISIBLE
            binding.noteStatus.backgroundTintList =
                    ContextCompat.getColorStateList(requireContext(), R.color.mystic)
        } else if(note.isOwner && note.isSharedWithMe) {
            binding.noteStatus.text = requireContext().getString(R.string.assigned)
            binding.noteStatus.visibility = View.VISIBLE
            binding.noteStatus.backgroundTintList =
                    ContextCompat.getColorStateList(requireContext(), R.color.scotch_mist)
        } else if(note.isCollaborator) {
            binding.noteStatus.text = requireContext().getString(R.string.collaborating)
            binding.noteStatus.visibility = View.VISIBLE
            binding.noteStatus.backgroundTintList =
                    ContextCompat.getColorStateList(requireContext(), R.color.mabel)
        } else if(note.isSharedByMe) {
            binding.noteStatus.text = requireContext().getString(R.string.owner)
            binding.noteStatus.visibility = View.VISIBLE
            binding.noteStatus.backgroundTintList =
                    ContextCompat.getColorStateList(requireContext(), R.color.mabel)
        } else {
            binding.noteStatus.visibility = View.GONE
        }
        // The listener is attached in every case, but a GONE badge cannot be tapped, so the
        // share-item dialog opens only when a badge is shown.
        binding.noteStatus.setOnClickListener {
            OpenDialog.openShareItemDialog(note, NoteShareItemClickListener(this@NoteItemFragment))
        }
    }

    /** Deletes the note shown, with its pictures and recordings, and leaves the screen. */
    private suspend fun deleteNote() {
        // With no selected note nothing is deleted, yet the screen is still popped.
        noteDetailsViewModel.selectedNote?.deleteNoteInternal()
        navController?.popBackStack()
    }

    /**
     * Applies the same Premium gate as the popup's share row, but it navigates through
     * navigateToFragment from this screen and also passes the note's value as objectName.
     */
    internal fun share(note: Note) {
        val account = Account.currentAccount()
        val plan = account?.plan ?: DAL.instance.accountManager.authorizedPlan

        if(plan != Account.Plan.Premium) {
            val appName = ApplicationUtil.string.appNamePremium
            val msg = getString(R.string.to_share_a_notes_please_upgrade_to_app, appName)
            openDialog(appName, msg)
        } else {
            navigateToFragment(R.id.noteItemFragment,
                    R.id.action_noteFragment_to_shareFragment,
                    bundleOf(Pair("objectId", note.objectId),
                            Pair("objectType", "note"),
                            Pair("objectName", note.value)))
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.back_share, menu)
    }

    /**
     * Back pops the navigation stack and share opens the print dialog; every other item id is also
     * reported as handled.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return when (item.itemId) {
            R.id.back -> {
                navController?.popBackStack()
                true
            }
            R.id.share -> {
                openPrintDialog(this@NoteItemFragment)
                true
            }
            else -> {
                true
            }
        }
    }

    /**
     * The note container view is handed to the print manager as the content to render.
     */
    override fun socialShareView(callback: SendPrintManager.ViewCallback) {
        callback.onResult(binding.containerNotes) // Set view for printing
    }

    override fun socialShareMessageSubject() : String {
        // The subject is the current category text, or empty when none is loaded.
        return noteDetailsViewModel.category.value ?: ""
    }

    override fun socialShareMessageBody(isHTML: Boolean): String {
        // Asserts that a selected note exists; the text is rendered as HTML or as plain text
        // according to isHTML.
        return "${Note.textOfNote(noteDetailsViewModel.selectedNote!!, isHTML)}"
    }

    /**
     * Clears the shared player selection and stops playback so audio does not outlive the view. It
     * then releases the binding before the base class tears the view down.
     */
    override fun onDestroyView() {
        PlayerHelper.selectedFile = null
        PlayerHelper.stopPlayer()
        _binding = null
        super.onDestroyView()
    }
}
