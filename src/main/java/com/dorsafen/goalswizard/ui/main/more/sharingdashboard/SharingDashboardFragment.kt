/*
 * Shows a searchable list of collaborators and shared items, driven by SharingDashboardViewModel's
 * LiveData. Search text and display-option clicks flow from the view into the view model. The view
 * model publishes a data set, which is copied into a list shared with the adapter, and a set of
 * display options, which is passed to the dialog. Adapter callbacks send collaborator actions back
 * to the view model, and assigning waits for a confirmation dialog. The toolbar menu handles going
 * back, adding a contact and opening the display options dialog.
 */
package com.dorsafen.goalswizard.ui.main.more.sharingdashboard

import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.SearchView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.viewModels
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.FragmentSharingDashboardBinding
import com.dorsafen.goalswizard.dialogs.DisplayOptionsDialogFragment
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.ui.init
import com.dorsafen.goalswizard.utils.AnalyticsUtils
import com.dorsafen.goalswizard.utils.ThemeManager
import com.dorsafen.goalswizard.wizard.IShareObject
import com.dorsafen.goalswizard.wizard.database.models.Collaborator
import com.dorsafen.goalswizard.wizard.database.models.ShareObject
import com.dorsafen.goalswizard.wizard.database.models.ShareOption

class SharingDashboardFragment: BaseFragment(true) {

    private var _binding: FragmentSharingDashboardBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; any access outside that window throws a
     * NullPointerException.
     */
    private val binding get() = _binding!!
    internal val sharingDashboardViewModel: SharingDashboardViewModel by viewModels()
    private var sharingDashboardAdapter: SharingDashboardAdapter? = null
    /**
     * Uses the same tag that onOptionsItemSelected passes to show().
     */
    private val displayOptionsDialogFragment by restoredDialog("DisplayOptionsDialogFragment") {
        DisplayOptionsDialogFragment.newInstance()
    }
    /**
     * The adapter holds this same list instance, so updates change it in place rather than
     * replacing it. The meaning of each Int and Any pair is set by the view model and the adapter.
     */
    private val dataSource: MutableList<Pair<Int, Any>> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are never invoked.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setTitle(R.string.sharing_dashboard)
        _binding = FragmentSharingDashboardBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the view references once the view is gone, while the fragment itself may live on.
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        AnalyticsUtils.sendEvent(AnalyticsUtils.AnalyticsEvents.SharingDashboardView)

        // A chosen item goes to the menu manager first, and then the dialog closes.
        displayOptionsDialogFragment.setOnClickListener { menuItem ->
            sharingDashboardViewModel.menuManager.itemClick(menuItem)
            displayOptionsDialogFragment.dismiss()
        }

        binding.sharingDashboardSearchView.init()
        // Both submitting and every text change post the query. postValue is asynchronous, so fast
        // typing may deliver only the latest text. Returning false leaves the SearchView's default
        // handling in place.
        binding.sharingDashboardSearchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                sharingDashboardViewModel.searchKeyWordLiveData.postValue(query)
                return false
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                sharingDashboardViewModel.searchKeyWordLiveData.postValue(newText)
                return false
            }
        })

        sharingDashboardViewModel.dataSetLiveData.observe(viewLifecycleOwner) {
            // A null emission leaves the current list and the adapter unchanged.
            if (it == null) return@observe
            dataSource.clear()
            dataSource.addAll(it)
            // The ?. call skips notification while the adapter is still null. The list is filled
            // anyway, so the adapter sees the data once it is created below.
            sharingDashboardAdapter?.notifyDataSetChanged()
        }

        sharingDashboardViewModel.displayOptionsLiveData.observe(viewLifecycleOwner) {
            displayOptionsDialogFragment.menuItemsLiveData.value = it
        }

        // Receives dataSource by reference, which is why the observer above only needs clear,
        // addAll and notify.
        sharingDashboardAdapter = SharingDashboardAdapter(dataSource, requireActivity(), object : SharingDashboardClickListener {
            override fun onAddSharedRecord(collaborator: Collaborator?) {
                openAddSharedFragment(collaborator)
            }

            override fun closeCollaborator(collaborator: Collaborator) {
                sharingDashboardViewModel.editCloseCollaboratorList(collaborator)
            }

            override fun shareObjectTypeDidChange(model: IShareObject, collaborator: Collaborator) {
                // Assigning asks for confirmation first
                if (collaborator.shareType == ShareOption.Assign) {
                    // Nothing changes until the user confirms. Cancel only closes the dialog, and
                    // OK calls assign rather than shareObjectWithCollaborator.
                    val alertDialog = AlertDialog
                        .Builder(ContextThemeWrapper(requireContext(), R.style.AlertDialogCustom))
                        .setTitle(getString(R.string.assign))
                        .setMessage(
                            getString(
                                R.string.after_you_assign_warning,
                                ShareObject.localizedModelType(model.modelType(), requireContext()),
                                collaborator.email
                            )
                        )
                        .setNegativeButton(getString(R.string.cancel)) { _, _ ->

                        }
                        .setPositiveButton(
                            getString(R.string.ok)
                        ) { _, _ ->
                            sharingDashboardViewModel.assign(model, collaborator)
                        }
                        .create()
                    alertDialog.show()
                    // Returns early so that an Assign change is not also applied right away below.
                    return
                }
                // Every share type other than Assign is applied at once, with no confirmation.
                sharingDashboardViewModel.shareObjectWithCollaborator(model, collaborator)
            }

            override fun deleteCollaborator(collaborator: Collaborator) {
                sharingDashboardViewModel.deleteCollaborator(collaborator)
            }
        })
        binding.rvSharingDashboard.adapter = sharingDashboardAdapter
        if (ThemeManager.isDarkMode()) {
            binding.rvSharingDashboard.backgroundTintList = ContextCompat.getColorStateList(requireContext(), R.color.pw_background_color)
        }
    }

    internal fun openAddSharedFragment(collaborator: Collaborator?) {
        // The email argument is null when no collaborator was given.
        navigateToFragment(
            R.id.dashboard_fragment,
            R.id.sharingDashboardFragment_to_addSharedFragment,
            bundleOf("collaborator_email" to collaborator?.email)
        )
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.sharing_dashboard, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.back -> {
                navController?.popBackStack()
            }
            R.id.plus -> {
                navigateToFragment(R.id.dashboard_fragment, R.id.shareDashboardFragment_to_contactFragment)
            }
            R.id.display_options -> {
                displayOptionsDialogFragment.show(requireActivity().supportFragmentManager, "DisplayOptionsDialogFragment")
            }
        }
        // Returns true for every item id, including ids that match none of the cases above.
        return true
    }
}
