/*
 * Edits an existing tag's name and colour, or deletes the tag. onCreate reads the tag id and
 * colour from the arguments, seeds the colour selection and initializes EditTagViewModel with the
 * id. onViewCreated fills the name field and links the colour picker to ColorsViewModel. The save
 * menu item and the confirmed delete dialog each start a main-thread coroutine that calls the view
 * model. Each coroutine navigates back on success or shows the WizardException message.
 */
package com.dorsafen.goalswizard.ui.main.tags

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.EditTagFragmentBinding
import com.dorsafen.goalswizard.dialogs.standarddialog.StandardDialogListener
import com.dorsafen.goalswizard.dialogs.standarddialog.StandardDialogsUtils
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.ui.colors.ColorPickerAdapter
import com.dorsafen.goalswizard.ui.colors.ColorsViewModel
import com.dorsafen.goalswizard.ui.showDialog
import com.dorsafen.goalswizard.wizard.WizardException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class EditTagFragment : BaseFragment(false) {

    private var _binding: EditTagFragmentBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws
     * through the !!.
     */
    private val binding get() = _binding!!
    private val viewModel: EditTagViewModel by viewModels()
    private val colorsViewModel: ColorsViewModel by viewModels()
    private var colorItemAdapter: ColorPickerAdapter? = null
    /**
     * Stays 0 when the fragment has no arguments, and 0 is still passed to initialize.
     */
    private var objectId = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        if (arguments != null) {
            objectId = requireArguments().getLong("tag_object_id", 0)
            // A selection the view model kept across recreation stays; a new view model (first
            // creation, or after the process was ended) starts from the tag's colour.
            if (savedInstanceState == null || colorsViewModel.colorLiveData.value == null) {
                colorsViewModel.selectColor(requireArguments().getString("tag_color_id", "") ?: "")
            }
        }
        viewModel.initialize(objectId)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        setTitle(getString(R.string.edit_tag))

        _binding = EditTagFragmentBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewModel.objectName.observe(viewLifecycleOwner) {
            binding.addObjectTitle.setText(it)
        }

        // The adapter is rebuilt for each new view. Clicks only write to colorLiveData, and its
        // observer moves the highlight, so the selection survives view recreation through the view
        // model.
        colorItemAdapter = ColorPickerAdapter(colorsViewModel.originalColors)
        binding.recyclerViewColorPicker.adapter = colorItemAdapter
        colorItemAdapter?.onClickListener = {
            colorsViewModel.colorLiveData.setValue(it)
        }
        colorsViewModel.colorLiveData.observe(viewLifecycleOwner) {
            colorItemAdapter?.setSelectedPosition(it)
        }

        binding.deleteObject.setOnClickListener() {
            StandardDialogsUtils.deleteMoveItem(
                requireContext(),
                getString(R.string.tag),
                object : StandardDialogListener {
                    override fun delete(isDelete: Boolean) {
                        // Nothing happens unless the user confirmed the deletion.
                        if (isDelete) this@EditTagFragment.delete()
                    }
                }
            )
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.back_save, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.back -> navController?.popBackStack()
            R.id.save -> done()
        }
        // Returns true for every item, including ids not handled above, so every menu event counts
        // as consumed.
        return true
    }

    /**
     * A GlobalScope job is not cancelled with the fragment. When viewModel.delete resumes, the
     * fragment may be detached or its view destroyed. The check stops navigation, and stops
     * requireContext from throwing, in that case.
     */
    fun delete(): Job = GlobalScope.launch(Dispatchers.Main) {
        try {
            viewModel.delete()
            if (!isAdded || _binding == null) return@launch
            navController?.popBackStack()
        } catch (e: WizardException) {
            if (!isAdded || _binding == null) return@launch
            e.message?.let {
                showDialog(requireContext(), it)
            }
        }
    }

    fun done(): Job = GlobalScope.launch(Dispatchers.Main) {
        try {
            // The name and colour must be pushed into the view model before save, so the save uses
            // the user's current edits.
            viewModel.setObjectName(binding.addObjectTitle.getText().toString())
            viewModel.setObjectColor(colorsViewModel.selectedColorToSave())
            viewModel.save()
            if (!isAdded || _binding == null) return@launch
            navController?.popBackStack()
        } catch (e: WizardException) {
            // The same guard applies here, because save can finish after the user has already left
            // the screen.
            if (!isAdded || _binding == null) return@launch
            e.message?.let {
                showDialog(requireContext(), it)
            }
        }
    }
}
