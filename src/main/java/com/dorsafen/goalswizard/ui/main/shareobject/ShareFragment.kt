/*
 * Shows the sharing screen for one object (a goal, task, note, journal or list), where the user
 * sees current collaborators and pending invitations, opens a contact screen to add people, and
 * confirms or cancels the share. The fragment reads the object's id and type from its arguments
 * and passes them to an activity-scoped ShareViewModel. It then mirrors that view model's
 * LiveData: list updates are copied into two local data sources backing separate ShareAdapter
 * instances, while progress, toast and assign-dialog values drive dialogs. Since the view model
 * belongs to the activity, its selections and refresh flag outlive this fragment's view.
 */
package com.dorsafen.goalswizard.ui.main.shareobject

import android.content.Intent
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.FragmentShareBinding
import com.dorsafen.goalswizard.dialogs.ProgressBarDialogFragment
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.ui.main.controls.RecyclerViewSwipeMenu
import com.dorsafen.goalswizard.ui.web.WebActivity
import com.dorsafen.goalswizard.utils.AnalyticsUtils
import com.dorsafen.goalswizard.wizard.database.models.Collaborator
import com.dorsafen.goalswizard.wizard.database.models.ShareObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject

class ShareFragment : BaseFragment(false) {

    /**
     * Scoped to the hosting activity, so other fragments in the same activity get this same
     * instance and its state.
     */
    private val shareViewModel: ShareViewModel by activityViewModels()
    private var _binding: FragmentShareBinding? = null
    /**
     * Non-null only between onCreateView and onDestroyView; reading it outside that window throws.
     */
    private val binding get() = _binding!!
    private var collaboratorsAdapter: ShareAdapter? = null
    private var pendingAdapter: ShareAdapter? = null
    private var objectId: Long = 0
    private lateinit var objectType: String
    private var objectName: String = ""
    /**
     * The collaborator observer clears and refills this same list in place, then calls
     * notifyDataSetChanged on the adapter built from it.
     */
    private val dataSourceCollaborator = mutableListOf<Pair<ShareAdapter.ViewType, Any>>()
    private val dataSourcePending = mutableListOf<Pair<ShareAdapter.ViewType, Any>>()
    private lateinit var progressBarDialog: ProgressBarDialogFragment

    /**
     * One listener serves both adapters, so a resend or a selection change from either list
     * reaches the view model the same way.
     */
    private val shareAdapterClickListener = object : ShareAdapter.OnItemClickListener {
        override fun onReSendClick(collaborator: Collaborator) {
            shareViewModel.reInvite(collaborator)
        }
        override fun onChangeCollaborator(collaborator: List<Collaborator>, position: Int) {
            // Replaces the view model's whole selection with the list passed in, rather than
            // adding to it.
            shareViewModel.selectedCollaborators = collaborator
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(objectId: Long, objectType: String) =
            ShareFragment().apply {
                arguments = Bundle().apply {
                    putLong(ARG_OBJECT_ID, objectId)
                    putString(ARG_OBJECT_TYPE, objectType)
                }
            }

        const val ARG_OBJECT_ID = "objectId"
        const val ARG_OBJECT_TYPE = "objectType"
        const val ARG_OBJECT_NAME = "objectName"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // Missing arguments fall back to id 0, type "goal" and an empty name; objectType must be
        // set here because the lateinit field is read in onCreateView.
        objectId = arguments?.getLong(ARG_OBJECT_ID) ?: 0
        objectType = arguments?.getString(ARG_OBJECT_TYPE) ?: "goal"
        objectName = arguments?.getString(ARG_OBJECT_NAME) ?: ""
        // Runs on every onCreate, so the view model is re-initialized for this object whenever the
        // fragment is created again.
        shareViewModel.initialize(objectType, objectId)
        // Created once so that later show and dismiss calls act on the same dialog instance.
        progressBarDialog = ProgressBarDialogFragment.newInstance()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Any unlisted type gets the goal title, e.g. "list" maps to share_list but "folder" maps
        // to share_goal.
        val title = when (objectType) {
            "task" -> R.string.share_activity
            "note" -> R.string.share_notes
            "journal" -> R.string.share_diary
            "list" -> R.string.share_list
            else -> R.string.share_goal
        }

        setTitle(title, true)
        _binding = FragmentShareBinding.inflate(inflater, container, false)
        return _binding?.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    /**
     * Uses the same type mapping as the title, and the result labels the analytics events sent
     * when the screen is viewed and when Done is pressed.
     */
    private fun sharedObjectTypeStr(): String {
        val objectTypeStrId = when (objectType) {
            "task" -> R.string.activity
            "note" -> R.string.note
            "journal" -> R.string.diary
            "list" -> R.string.list
            else -> R.string.goal
        }
        return getString(objectTypeStrId)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val props = JSONObject()
        props.put("item", sharedObjectTypeStr())
        AnalyticsUtils.sendEventWithProps(AnalyticsUtils.AnalyticsEvents.ShareItemView, props)

        binding.shareItemName.text = objectName
        // The safe call below is needed because this may return null.
        val infoView = infoClickListener()

        binding.addCollaborationCl.setOnClickListener {
            navController?.navigate(R.id.shareFragment_to_contactFragment)
        }

        infoView?.setOnClickListener {
            val intent = Intent(requireActivity(), WebActivity::class.java)
            val title: String
            val url: String
            // Only "task" has its own learn-more page; every other type opens the goal page.
            when (objectType) {
                "task" -> {
                    title = getString(R.string.learn_more_title_share_activity)
                    url = getString(R.string.learn_more_url_share_activity)
                }
                else -> {
                    title = getString(R.string.learn_more_title_share_goal)
                    url = getString(R.string.learn_more_url_share_goal)
                }
            }
            intent.putExtra("title", title)
            intent.putExtra("url", url)
            startActivity(intent)
        }

        shareViewModel.progressDialog.observe(viewLifecycleOwner) {
            // A null value is ignored; true shows the progress dialog and false dismisses it.
            if (it != null) {
                if (it) {
                    progressBarDialog.show(
                        requireActivity().supportFragmentManager,
                        "ProgressBarDialogFragment"
                    )
                } else {
                    progressBarDialog.dismiss()
                }
            }
        }

        shareViewModel.toast.observe(viewLifecycleOwner) {
            if (it != null) {
                Toast.makeText(requireContext(), it, Toast.LENGTH_LONG).show()
            }
        }

        collaboratorsAdapter = ShareAdapter(
            dataSourceCollaborator,
            shareAdapterClickListener,
            requireActivity(),
            ShareAdapter.ViewType.Collaborator
        )
        collaboratorsAdapter?.setShareObjectType(objectType)

        binding.contactCollaboratorsRv.adapter = collaboratorsAdapter
        binding.contactCollaboratorsRv.layoutManager = LinearLayoutManager(requireContext())

        pendingAdapter = ShareAdapter(
            dataSourcePending,
            shareAdapterClickListener,
            requireActivity(),
            ShareAdapter.ViewType.Pending
        )
        binding.contactPendingCollaboratorRv.adapter = pendingAdapter
        binding.contactPendingCollaboratorRv.layoutManager = LinearLayoutManager(requireContext())

        shareViewModel.dataSourceCollaborate.observe(viewLifecycleOwner) { data ->
            if (data != null) {
                // The selection is copied from the view model before the rows are refilled, so the
                // rebound rows show what the view model holds, including changes made through
                // onChangeCollaborator.
                collaboratorsAdapter?.selectedValues?.clear()
                collaboratorsAdapter?.selectedValues?.addAll(shareViewModel.selectedCollaborators)

                dataSourceCollaborator.clear()
                dataSourceCollaborator.addAll(data)
                // Set before notifyDataSetChanged so that rows bound during the refresh already
                // use the current assignment state.
                collaboratorsAdapter?.setAssignedToMe(shareViewModel.isAssignedToMe)
                collaboratorsAdapter?.notifyDataSetChanged()
            }
        }

        shareViewModel.dataSourcePending.observe(viewLifecycleOwner) { data ->
            if (data != null) {
                pendingAdapter?.selectedValues?.clear()
                pendingAdapter?.selectedValues?.addAll(shareViewModel.selectedPending)
                dataSourcePending.clear()
                dataSourcePending.addAll(data)

                pendingAdapter?.notifyDataSetChanged()
            }
        }

        shareViewModel.assignDialog.observe(viewLifecycleOwner) {
            if (it != null) {
                // The non-null value is the second format argument of the warning, after the
                // localized object type.
                AlertDialog.Builder(ContextThemeWrapper(requireContext(), R.style.AlertDialogCustom))
                    .setTitle(getString(R.string.assign))
                    .setMessage(
                        getString(
                            R.string.after_you_assign_warning,
                            ShareObject.localizedModelType(objectType, requireContext()),
                            it
                        )
                    )
                    .setNegativeButton(getString(R.string.cancel)) { _, _ ->
                    }
                    .setPositiveButton(getString(R.string.ok)) { _, _ ->
                        shareViewModel.assign()
                        // Leaves the screen right after calling assign, without waiting for its
                        // outcome.
                        navController?.popBackStack()
                    }
                    .create()
                    .show()
            }
        }

        // The swipe menu is attached only to the pending list; collaborator rows have no swipe
        // actions.
        val swipeMenu = RecyclerViewSwipeMenu(requireContext(), binding.contactPendingCollaboratorRv)
        ItemTouchHelper(swipeMenu).attachToRecyclerView(binding.contactPendingCollaboratorRv)

        swipeMenu.setOnClickListener { item, position ->
            val collaborator = pendingAdapter?.getObject(position) as? Collaborator ?: return@setOnClickListener

            when(item.itemId) {
                R.id.delete_share_item -> {
                    shareViewModel.deletePendingCollaborator(collaborator)
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Makes the next onResume rebuild the lists, e.g. after the user returns from the contact
        // screen.
        shareViewModel.needToRefresh = true
    }

    override fun onResume() {
        super.onResume()
        if (shareViewModel.needToRefresh) {
            shareViewModel.buildData()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // The cancel and done items from this menu are handled in onOptionsItemSelected.
        inflater.inflate(R.menu.cancel_done, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.cancel -> {
                navController?.popBackStack()
            }
            R.id.done -> {
                val props = JSONObject()
                props.put("item", sharedObjectTypeStr())
                // GlobalScope is not cancelled with the fragment, so by the time share finishes
                // the fragment may be detached; isAdded guards the popBackStack.
                GlobalScope.launch(Dispatchers.Main) {
                    // When share returns false, no event is sent and the user stays on the screen.
                    if(shareViewModel.share()) {
                        AnalyticsUtils.sendEventWithProps(AnalyticsUtils.AnalyticsEvents.ShareItemDone, props)

                        if (isAdded) navController?.popBackStack()
                    }
                }
            }
        }
        // Returns true for every item, including ones neither branch handles.
        return true
    }
}
