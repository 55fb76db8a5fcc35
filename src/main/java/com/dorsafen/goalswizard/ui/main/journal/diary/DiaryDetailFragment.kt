/*
 * Displays the diary entries held by an activity-scoped view model in a vertical list, and routes
 * each entry's edit, delete, share and social-share actions. Every emission of the view model's
 * map is flattened into diaryDataSource, which the click callbacks index by position or search by
 * objectId. Image emissions are collected in imgList and handed to the adapter. For social
 * sharing, itemToShare is set before the print dialog opens; the SocialShareInterface callbacks
 * read it to pick one entry or the whole journal, and socialShareContentReady clears it. Sharing
 * with another user needs a Premium plan; otherwise an upgrade dialog is shown and an impression
 * event is logged.
 */
package com.dorsafen.goalswizard.ui.main.journal.diary

import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.content.DialogInterface

import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager

import com.singular.sdk.Singular
import com.dorsafen.goalswizard.ApplicationUtil
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.FragmentDiaryDetailBinding
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.ui.main.coachmarks.CoachMarkController
import com.dorsafen.goalswizard.ui.main.coachmarks.Page
import com.dorsafen.goalswizard.ui.main.sendprint.SendPrintDialog
import com.dorsafen.goalswizard.ui.main.sendprint.SendPrintManager
import com.dorsafen.goalswizard.ui.main.sendprint.SendPrintTypes
import com.dorsafen.goalswizard.ui.main.sendprint.SocialShareInterface
import com.dorsafen.goalswizard.ui.main.shareobject.sharedialogs.ShareItemDialog
import com.dorsafen.goalswizard.ui.main.voicerecord.player.PlayerHelper
import com.dorsafen.goalswizard.wizard.DAL
import com.dorsafen.goalswizard.wizard.IShareObject
import com.dorsafen.goalswizard.wizard.database.models.Account
import com.dorsafen.goalswizard.wizard.database.models.Diary
import com.dorsafen.goalswizard.wizard.database.models.File
import com.dorsafen.goalswizard.wizard.extensions.currentAccount

import org.json.JSONObject

/**
 * Shows the diary entries in a list and lets the user edit, delete and share them.
 */
class DiaryDetailFragment : BaseFragment(false), SocialShareInterface {
    private var _binding: FragmentDiaryDetailBinding? = null
    /**
     * Throws if read outside the span from onCreateView to onDestroyView, because _binding is null
     * there.
     */
    private val binding get() = _binding!!
    var adapter: DiaryDetailAdapter? = null
    /**
     * Rebuilt from dataSetLiveData on every emission and also passed to the adapter, so the
     * positions reported by click callbacks index into this same list.
     */
    var diaryDataSource: List<Diary> = mutableListOf()
    private val diaryListViewModel: DiaryListViewModel by activityViewModels()
    /**
     * Read from the "selectedPos" argument and forwarded unchanged to adapter.setDataSet.
     */
    private var selectedPos: String? = null
    var firstVisibleInListView = 0
    /**
     * Grows with each non-null diaryImage emission, and the whole accumulated list is handed to
     * the adapter every time.
     */
    private val imgList = mutableListOf<File>()
    /**
     * The entry chosen for social sharing and its adapter position; while null, the share
     * callbacks work on the whole journal.
     */
    var itemToShare: Pair<Diary, Int>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu is never called and the back and share menu items do
        // not appear.
        setHasOptionsMenu(true)
        arguments?.let { args ->
            args.getString("selectedPos")?.let {
                this.selectedPos = it
            }
        }
        // Runs in onCreate, so it happens once per fragment instance and not again each time the
        // view is recreated.
        diaryListViewModel.initializeDiary()
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        setTitle(R.string.diary)
        _binding = FragmentDiaryDetailBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        CoachMarkController.addPage(
            requireActivity(),
            Page.PageNames.DiaryDetailFragment
        )

        adapter =
            DiaryDetailAdapter(onDiaryClickListener, object : ShareItemDialog.ShareItemClickListener {
                // Only Diary objects are forwarded; any other IShareObject is ignored.
                override fun edit(any: IShareObject) {
                    if(any is Diary)
                        shareDiary(any)
                }

            })
        binding.diaryDetailRv.adapter = adapter
        val manager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        binding.diaryDetailRv.layoutManager = manager
        // This runs before the list has laid out any children, so LinearLayoutManager returns
        // RecyclerView.NO_POSITION (-1) at this point.
        firstVisibleInListView = manager.findFirstVisibleItemPosition()
        binding.diaryDetailRv.addOnScrollListener(
            DiaryScrollListener(
                manager,
                this@DiaryDetailFragment
            )
        )

        // Bound to viewLifecycleOwner, so the observer stops when the view is destroyed even
        // though the view model outlives it.
        diaryListViewModel.diaryImage.observe(viewLifecycleOwner) {
            if (it != null) {
                imgList.add(it)
                adapter?.apply {
                    setImageDataSet(imgList)
                    notifyDataSetChanged()
                }
            }
        }

        diaryListViewModel.dataSetLiveData.observe(viewLifecycleOwner) {
            if (it != null) {
                // Map values are concatenated in key iteration order, e.g. {A: [d1, d2], B: [d3]}
                // gives [d1, d2, d3].
                this@DiaryDetailFragment.diaryDataSource = emptyList()
                it.keys.forEach { key ->
                    this.diaryDataSource = this.diaryDataSource + (it[key]!!)
                }
                adapter?.setDataSet(diaryDataSource, selectedPos, manager)
            }

            if (!it!!.isEmpty())
                // The subtitle shows the date of the first entry in the flattened list.
                setSubtitle(diaryDataSource[0].messageDate)
        }
    }

    private val onDiaryClickListener: DiaryDetailAdapter.OnClickListener =
        object : DiaryDetailAdapter.OnClickListener {
            override fun onDeleteClick(selectedId: Long?) {
                // If no entry has that id, nothing is deleted, but the list is still refreshed and
                // the screen is still popped.
                diaryDataSource.find { it.objectId == selectedId }
                    ?.let {
                        diaryListViewModel.delete(it)
                    }
                adapter?.notifyDataSetChanged()
                navController?.popBackStack()
            }

            override fun onSocialShareClick(selectedId: Long?, position: Int) {
                // The adapter position is used directly as an index into diaryDataSource.
                val item = diaryDataSource[position]
                itemToShare = Pair(item, position)
                // Entries with an image get the full print dialog; text-only entries go straight
                // to SendPrintDialog with the OnlyText type.
                if (!item.imageFile.isNullOrEmpty()) {
                    openPrintDialog(this@DiaryDetailFragment)
                } else
                    SendPrintDialog.checkType(requireActivity(),this@DiaryDetailFragment,SendPrintTypes.OnlyText)
            }

            override fun onShareClick(selectedId: Long?) {
                shareDiaryItem(selectedId)
            }

            override fun onEditClick(selectedId: Long?) {
                // The selected id is passed to the add-diary screen under "diaryObjectId".
                navigateToFragment(
                    R.id.diaryDetailFragment,
                    R.id.diaryDetailFragment_to_addDiaryFragment,
                    bundleOf(Pair("diaryObjectId", selectedId))
                )
            }

            override fun scrollByPos(position: Int) {
                binding.diaryDetailRv.smoothScrollToPosition(position)
            }
        }

    private fun shareDiaryItem(selectedId: Long?) {
        // Falls back to the account manager's authorized plan when there is no current account or
        // its plan is null.
        val plan = Account.currentAccount()?.plan
            ?: DAL.instance.accountManager.authorizedPlan
        if (plan != Account.Plan.Premium) {
            val appName = ApplicationUtil.string.appNamePremium()
            val message = getString(R.string.to_share_a_diary_please_upgrade_to_app, appName)
            openDialog(appName, message)
            return
        }

        // If no entry matches, diary is null and "objectName" is stored as null.
        val diary = diaryDataSource.find { it.objectId == selectedId }

        val args = bundleOf(
            Pair("objectId", selectedId),
            Pair("objectType", "journal"),
            Pair("objectName", diary?.messageSubject)
        )
        navigateToFragment(
            R.id.diaryDetailFragment,
            R.id.action_diaryDetailFragment_to_shareFragment,
            args
        )
    }

    private fun openDialog(appName: String, message: String) {
        // This bundle feeds both the analytics event and the upgrade-page navigation, so both
        // carry the same trigger message and previous screen.
        val args: Bundle = bundleOf(
            "triggered_by" to message,
            "previous_screen" to screenEventName,
        )
        val eventData = JSONObject()
        eventData.put("layout", "Upgrade Account Popup")
        eventData.put("triggered_by", args.getString("triggered_by"))
        eventData.put("previous_screen", args.getString("previous_screen"))
        // Logs the impression to Singular as soon as the upgrade popup is about to be shown,
        // before the user responds.
        Singular.eventJSON("subscription_impression", eventData)
        val alertDialog =
            AlertDialog.Builder(ContextThemeWrapper(requireContext(), R.style.AlertDialogCustom))
                .setTitle(appName)
                .setMessage(message)
                .setPositiveButton(
                    getString(R.string.ok)
                ) { _: DialogInterface?, _: Int ->
                    openUpgradeAccountPage(
                        R.id.diaryDetailFragment,
                        R.id.diaryFragment_to_accountStatusFragment,
                        R.id.diaryFragment_to_accountStatusNewFragment,
                        args
                    )
                }
                .create()
        alertDialog.show()
    }

    private fun shareDiary(diary: Diary) {
        shareDiaryItem(diary.objectId)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.back_share, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        // Every branch reports the item as handled; the let discards the result of popBackStack.
        R.id.back -> navController?.popBackStack().let { true }
        // Opened from the menu while itemToShare is null, so the callbacks below share the whole
        // journal.
        R.id.share -> openPrintDialog(this).let { true }
        else -> true
    }

    override fun socialShareView(callback: SendPrintManager.ViewCallback) {
        if (itemToShare == null) {
            // For the whole journal, the hidden temp list reuses the main adapter, and
            // ShareLayoutListener hands the view to the callback once layout completes.
            binding.shareRecyclerViewDiary.tempRv.adapter = binding.diaryDetailRv.adapter
            binding.shareRecyclerViewDiary.tempRv.viewTreeObserver?.addOnGlobalLayoutListener(
                ShareLayoutListener(callback,this)
            )
        } else {
            itemToShare?.let {
                // Returns null if the row at that position is not currently laid out, and onResult
                // then receives null.
                val vh = binding.diaryDetailRv.findViewHolderForAdapterPosition(it.second)
                callback.onResult(vh?.itemView)
            }
        }
    }

    /**
     * For one entry, its subject or an empty string; otherwise the localized "my journal" string.
     */
    override fun socialShareMessageSubject() = itemToShare?.let {
        it.first.messageSubject ?: ""
    } ?: kotlin.run {
        getString(R.string.my_journal)
    }

    override fun socialShareMessageBody(isHTML: Boolean): String {
        // Either the single chosen entry or every entry in the view model's map, flattened in the
        // map's value order.
        val mesList: List<Diary>? = itemToShare?.let {
            listOf(it.first)
        } ?: kotlin.run {
            diaryListViewModel.dataSetLiveData.value?.let {
                it.values.flatten()
            }
        }

        return buildString {
            mesList?.forEach { item ->
                if (length > 0) append(if (isHTML) "<br><br><br>" else "\n\n\n")
                append(Diary.textOfDiary(item, isHTML))
            }
        }
    }
    override fun socialShareContentReady() {
        // Resets the selection so the next share defaults to the whole journal, and detaches the
        // shared adapter from the temp list.
        itemToShare=null
        binding.shareRecyclerViewDiary.tempRv.adapter=null
    }

    override fun onDestroyView() {
        CoachMarkController.removePage(Page.PageNames.DiaryDetailFragment)
        // Clears the selected audio file and stops playback so sound does not continue once the
        // view is gone.
        PlayerHelper.setSelectedFile(null)
        PlayerHelper.stopPlayer()
        // Released before super.onDestroyView so later binding access fails fast instead of
        // holding on to the destroyed views.
        _binding = null
        super.onDestroyView()
    }
}
