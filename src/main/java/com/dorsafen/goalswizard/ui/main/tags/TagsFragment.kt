/*
 * Shows every tag as a checkable chip and lets the user add a tag, toggle a tag on the item held
 * by TagsViewModel, or open a tag for editing. The activity-scoped TagsViewModel publishes
 * name-sorted (tag, selected) pairs, and the fragment rebuilds the chip group on each emission.
 * Chip clicks go back to the view model, which toggles the selection and republishes, so a chip's
 * checked state always comes from that list. Leaving through the back menu item first asks the
 * view model to restore the selection it had when the item was set.
 */
package com.dorsafen.goalswizard.ui.main.tags

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.ChipCheckableBinding
import com.dorsafen.goalswizard.databinding.FragmentTagsBinding
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.ui.colors.ColorsViewModel
import com.dorsafen.goalswizard.ui.setOnDrawableClickListener
import com.dorsafen.goalswizard.wizard.database.models.Tag

class TagsFragment : BaseFragment(true) {

    private val colorsViewModel: ColorsViewModel by viewModels()

    // This property is only valid between onCreateView and
    // onDestroyView.
    private var _binding: FragmentTagsBinding? = null
    private val binding get() = _binding!!

    /**
     * Shared at activity scope, so other fragments of the same activity get this same instance and
     * its selection.
     */
    private val tagsViewModel: TagsViewModel by activityViewModels()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        setTitle(R.string.tags)

        _binding = FragmentTagsBinding.inflate(inflater, container, false)
        return  binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        // Tapping the field's drawable passes the typed text to create and then clears the field.
        binding.etTag.setOnDrawableClickListener {
            tagsViewModel.create(binding.etTag.text.toString())
            binding.etTag.text = null
        }

        // Each chip stores its tag's objectId in View.tag, so the id is read back through a
        // string; if no loaded tag has that id, nothing happens.
        val onCloseIconClickListener = View.OnClickListener { view ->
            val tag = tagsViewModel.findTagById(view.tag.toString().toLong())
            tag?.let {
                val args = Bundle()
                args.putLong("tag_object_id", it.objectId)
                args.putString("tag_color_id", it.color)

                navigateToFragment(
                    R.id.tagsFragment,
                    R.id.action_tagsFragment_to_editTagFragment,
                    args)
            }
        }

        // Toggling goes through the view model rather than the chip's own checked state, and the
        // chips are then recreated from the new list.
        val onClickListener = View.OnClickListener { view ->
            tagsViewModel.change(view.tag.toString().toLong())
        }

        // Observer
        val preferencesObserver = Observer<List<Pair<Tag, Boolean>>?> { dataSet ->

            binding.cgTags.removeAllViews()
            // All chips were just removed, so each emission rebuilds the group from scratch; a
            // null list, as posted by removeAllData, leaves it empty.
            dataSet?.let {
                for (data in dataSet) {

                    val tag = data.first

                    val itemBinding = ChipCheckableBinding
                        .inflate(
                            LayoutInflater.from(requireContext()),
                            binding.cgTags,
                            false)

                    itemBinding.chipContainer.chipBackgroundColor = getColorStateSet(tag)
                    itemBinding.chipContainer.text = tag.name
                    itemBinding.chipContainer.isChecked = data.second
                    itemBinding.chipContainer.tag = tag.objectId

                    itemBinding.chipContainer.setOnCloseIconClickListener(onCloseIconClickListener)
                    itemBinding.chipContainer.setOnClickListener(onClickListener)

                    binding.cgTags.addView(itemBinding.root)
                }
            }
        }

        // Bound to the view lifecycle, so updates stop at onDestroyView, when the binding becomes
        // null.
        tagsViewModel.dataSetLiveData.observe(viewLifecycleOwner, preferencesObserver)

    }

    /**
     * ColorStateList uses the first spec that matches, so checked chips get the tag's own color,
     * or the default checked color when the tag has none, and every other chip matches the negated
     * checked state and gets the unchecked background.
     */
    private fun getColorStateSet(tag: Tag): ColorStateList {

        val statesCheckedTrue = arrayOf(
            (intArrayOf(android.R.attr.state_checked)),
            (intArrayOf(- android.R.attr.state_checked))
        )

        val colorCheckedTrue = ContextCompat.getColor(requireContext(), R.color.tags_unchecked_item_background_color)

        val colorCheckedColor =
            if (tag.color.isNotEmpty()) {
                colorsViewModel.colorFromString(tag.color)
            } else {
                ContextCompat.getColor(requireContext(), R.color.tags_checked_item_background_color)
            }

        // The order must follow statesCheckedTrue: index 0 is for checked, index 1 for not
        // checked.
        val colors = intArrayOf(
            colorCheckedColor,
            colorCheckedTrue
        )

        return ColorStateList(statesCheckedTrue, colors)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.tags, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the back item restores the saved selection; any other item keeps the toggles made
        // here.
        if (item.itemId == R.id.back) {
            tagsViewModel.cancel()
        }
        // Every item navigates up and is reported as handled.
        navController?.navigateUp()

        return true
    }

}
