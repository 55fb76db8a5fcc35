/*
 * Loads one note category by the id in its arguments and fills the name field once the load
 * finishes. The done menu item saves a non-blank new name and then pops back, while the back item
 * pops without saving. onCreate has to call setHasOptionsMenu before the menu can appear. Only
 * done reads the loaded category from noteType, so a done tapped before the load finishes pops
 * back without saving anything.
 */
package com.dorsafen.goalswizard.ui.main.journal.notes

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.FragmentEditNoteCatBinding
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.wizard.database.models.NoteType
import kotlinx.coroutines.launch

/**
 * Renames a note category ("noteTypeObjectId", from the category list's edit option). Done saves a
 * name that is not blank and goes back; back leaves the category as it was.
 */
class EditNoteCatFragment : BaseFragment(false) {

    /**
     * Holds the binding only between onCreateView and onDestroyView.
     */
    private var _binding: FragmentEditNoteCatBinding? = null
    /**
     * Throws if read outside that window, so code that can run after the view is gone uses
     * _binding instead.
     */
    private val binding get() = _binding!!

    private var noteType: NoteType? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        setTitle(R.string.category_name)
        _binding = FragmentEditNoteCatBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A missing argument falls back to id 0.
        val id = arguments?.getLong("noteTypeObjectId") ?: 0L
        viewLifecycleOwner.lifecycleScope.launch {
            noteType = NoteType.findById(id).await()
            // Uses _binding?. because the load can finish after onDestroyView has nulled the
            // binding, and the name is then dropped instead of throwing.
            _binding?.editNoteCatEt?.setText(noteType?.name)
        }
    }

    private fun done() {
        val name = binding.editNoteCatEt.text.toString()
        val category = noteType
        // The name and category are read before the launch, so the coroutine never touches the
        // binding. It runs in the fragment's scope rather than the view's.
        lifecycleScope.launch {
            if (category != null && name.isNotBlank()) {
                category.name = name
                category.save().await()
            }
            // Pops back whether or not anything was saved, for example with a blank name or a
            // category that has not loaded yet.
            navController?.popBackStack()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.back_done, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.back -> navController?.popBackStack()
            R.id.done -> done()
        }
        // Reports every item as handled, including ids matched by neither branch.
        return true
    }

    override fun onDestroyView() {
        _binding = null
        super.onDestroyView()
    }
}
