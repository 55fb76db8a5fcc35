/*
 * Lets the user name a journal list and pick one of twelve colors, whether the list is new, an
 * existing one being edited, or a duplicate. onCreate reads the fragment arguments and seeds
 * ListsViewModel. onViewCreated observes the view model's name and color to fill the title field
 * and select the matching color swatch. selectedColorPosition is shared by that observer, the
 * swatch click listener and getColorString, which turns it into the string saved by done(). Save
 * and delete run as coroutines on the main thread and check _binding afterwards, so they navigate
 * back or show an error only while the view still exists.
 */
package com.dorsafen.goalswizard.ui.main.journal.lists.addlist

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.viewModels
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.FragmentAddListsBinding
import com.dorsafen.goalswizard.dialogs.standarddialog.StandardDialogListener
import com.dorsafen.goalswizard.dialogs.standarddialog.StandardDialogsUtils
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.ui.showDialog
import com.dorsafen.goalswizard.utils.AnalyticsUtils
import com.dorsafen.goalswizard.wizard.WizardException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * A fragment for adding a list to your Journal.
 */
class AddListsFragment : BaseFragment(false) {
    private var _binding: FragmentAddListsBinding? = null
    /**
     * Throws if read outside the onCreateView to onDestroyView window, when _binding is null.
     */
    private val binding get() = _binding!!

    private var listsColorItemAdapter: ListsColorItemAdapter? = null
    /**
     * Index into colorList. It stays 0 (the first color) until the view model's color arrives or
     * the user taps a swatch.
     */
    private var selectedColorPosition: Int = 0
    private var colorList: MutableList<Int>? = null

    private val listsViewModel: ListsViewModel by viewModels()
    /**
     * 0 means a new list. The value from the arguments replaces it.
     */
    private var listsObjectId: Long? = 0
    private var duplicate: Boolean? = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        colorList = getColorList()

        // Missing keys fall back to 0 and false, so a fragment opened with no arguments creates a
        // new, non-duplicate list.
        arguments?.let {
            listsObjectId = it.getLong("sw_list_object_id", 0)
            duplicate = it.getBoolean("sw_list_duplicate", false)
        }

        // A duplicate is seeded only from the passed name and color, and initialize(objectId) is
        // not called for it.
        if (duplicate == true) {
            arguments?.let { bundle ->
                val duplicateName = bundle.getString("sw_list_duplicate_name", "") ?: ""
                val duplicateColor = bundle.getString("sw_list_duplicate_color", "") ?: ""
                listsViewModel.initializeDuplicate(duplicateName, duplicateColor)
            }
        } else {
            // If the id is null, onCreate returns here and setEditMode below is skipped.
            val objectId = listsObjectId ?: return
            listsViewModel.initialize(objectId)
        }

        // Edit mode is on only for a positive id. For example, id 7 gives true and id 0 gives
        // false.
        listsViewModel.setEditMode((listsObjectId ?: 0) > 0)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The title depends on the edit mode set in onCreate, which runs before this.
        setTitle(listsViewModel.getListsTitle())
        _binding = FragmentAddListsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The analytics event is sent only when creating a new list.
        if (listsObjectId == 0L) {
            AnalyticsUtils.sendEvent(
                AnalyticsUtils.AnalyticsEvents.SetListView
            )
        }

        listsViewModel.listsName.observe(viewLifecycleOwner, { name ->
            binding.addListTitle.setText(name)
        })

        // Parses the stored color string back into an int and finds its position in colorList, so
        // the swatch highlight and the title's text color match the saved color. An empty string
        // leaves the current selection unchanged.
        listsViewModel.listsColor.observe(viewLifecycleOwner, { color ->
            if (color.isNotEmpty()) {
                val listColor = Color.parseColor(color)
                colorList?.let {
                    selectedColorPosition = it.indexOf(listColor)
                    listsColorItemAdapter?.setSelectedColorPosition(selectedColorPosition)
                    colorList?.let {
                        binding.addListTitle.setTextColor(it[selectedColorPosition])
                    }
                }
            }
        })

        // LiveData delivers values only once the view lifecycle has started, which is after this
        // method returns. So the adapter assigned here already exists when the color observer
        // runs.
        colorList?.let { colors ->
            listsColorItemAdapter = ListsColorItemAdapter(
                colors, selectedColorPosition,
                object : ListColorClickListener {
                    // A tap changes the shared selection, which getColorString reads at save time,
                    // and recolors the title to preview the choice.
                    override fun onClick(position: Int) {
                        selectedColorPosition = position
                        colorList?.let {
                            binding.addListTitle.setTextColor(it[selectedColorPosition])
                        }
                    }
                }
            )
            binding.recyclerViewListColor.adapter = listsColorItemAdapter
            colorList?.let {
                binding.addListTitle.setTextColor(it[selectedColorPosition])

                binding.deleteList.visibility =
                    listsViewModel.getActionDeleteVisible()
                binding.deleteList.setOnClickListener {
                    StandardDialogsUtils.deleteMoveItem(requireContext(), getString(R.string.lists),
                        object : StandardDialogListener {
                            // Deletes only when the dialog reports a confirmed choice.
                            override fun delete(isDelete: Boolean) {
                                if (isDelete) this@AddListsFragment.delete()
                            }
                        })
                }
            }
        }
    }

    /**
     * The order here fixes positions 0 to 11, and it must stay in step with the when branches in
     * getColorString.
     */
    private fun getColorList(): MutableList<Int> {
        val colorList: MutableList<Int> = mutableListOf()
        colorList.add(ContextCompat.getColor(requireContext(), R.color.journal_list_color_1))
        colorList.add(ContextCompat.getColor(requireContext(), R.color.journal_list_color_2))
        colorList.add(ContextCompat.getColor(requireContext(), R.color.journal_list_color_3))
        colorList.add(ContextCompat.getColor(requireContext(), R.color.journal_list_color_4))
        colorList.add(ContextCompat.getColor(requireContext(), R.color.journal_list_color_5))
        colorList.add(ContextCompat.getColor(requireContext(), R.color.journal_list_color_6))
        colorList.add(ContextCompat.getColor(requireContext(), R.color.journal_list_color_7))
        colorList.add(ContextCompat.getColor(requireContext(), R.color.journal_list_color_8))
        colorList.add(ContextCompat.getColor(requireContext(), R.color.journal_list_color_9))
        colorList.add(ContextCompat.getColor(requireContext(), R.color.journal_list_color_10))
        colorList.add(ContextCompat.getColor(requireContext(), R.color.journal_list_color_11))
        colorList.add(ContextCompat.getColor(requireContext(), R.color.journal_list_color_12))
        return colorList
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.back_save, menu)
    }

    /**
     * Returns true for every item, so the fragment also consumes items it does not handle.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.back -> navController?.popBackStack()
            R.id.save -> done()
        }
        return true
    }

    /**
     * Pushes the edited name and the selected color into the view model before save(). GlobalScope
     * keeps the coroutine running even if the fragment's view is destroyed mid-save, which is why
     * _binding is checked afterwards.
     */
    fun done(): Job = GlobalScope.launch(Dispatchers.Main) {
        try {
            if (listsObjectId == 0L) {
                AnalyticsUtils.sendEvent(AnalyticsUtils.AnalyticsEvents.SetListDone)
            }
            listsViewModel.setListsName(binding.addListTitle.text.toString())
            listsViewModel.setListsColor(getColorString())
            listsViewModel.save()
            // If the view is gone by the time save() finishes, the coroutine stops without
            // navigating.
            if (_binding == null) return@launch
            navController?.popBackStack()
        } catch (ex: WizardException) {
            if (_binding == null) return@launch
            ex.message?.let { m -> showDialog(requireContext(), m) }
        }
    }

    /**
     * Follows the same pattern as done(): delete in the view model, then leave the screen only if
     * the view still exists.
     */
    fun delete(): Job = GlobalScope.launch(Dispatchers.Main) {
        try {
            listsViewModel.delete()
            if (_binding == null) return@launch
            navController?.popBackStack()
        } catch (ex: WizardException) {
            if (_binding == null) return@launch
            ex.message?.let { m -> showDialog(requireContext(), m) }
        }
    }

    /**
     * Maps the selected position to the string form of the matching color resource. For example,
     * position 3 gives journal_list_color_4, and any position outside 0 to 11 falls back to
     * journal_list_color_12. This string is what the listsColor observer later parses with
     * Color.parseColor.
     */
    fun getColorString(): String {
        return when (selectedColorPosition) {
            0 -> getString(R.color.journal_list_color_1)
            1 -> getString(R.color.journal_list_color_2)
            2 -> getString(R.color.journal_list_color_3)
            3 -> getString(R.color.journal_list_color_4)
            4 -> getString(R.color.journal_list_color_5)
            5 -> getString(R.color.journal_list_color_6)
            6 -> getString(R.color.journal_list_color_7)
            7 -> getString(R.color.journal_list_color_8)
            8 -> getString(R.color.journal_list_color_9)
            9 -> getString(R.color.journal_list_color_10)
            10 -> getString(R.color.journal_list_color_11)
            11 -> getString(R.color.journal_list_color_12)
            else -> getString(R.color.journal_list_color_12)
        }
    }
}
