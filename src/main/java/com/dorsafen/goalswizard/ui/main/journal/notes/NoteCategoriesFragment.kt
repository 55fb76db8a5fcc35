/*
 * Shows the note categories as a list and lets the user pick one for the note being created, edit
 * or delete one, or type a name to create a new one. Category data flows from
 * NoteCategoriesViewModel's LiveData into a local list that backs the adapter. A chosen or newly
 * created category id is handed to CreateNoteViewModel, which is shared at activity scope, and
 * then the screen pops back. The add icon, the keyboard Done action and the Done menu item all go
 * through done().
 */
package com.dorsafen.goalswizard.ui.main.journal.notes

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.FragmentNoteCategoriesBinding
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.ui.hideKeyboard
import com.dorsafen.goalswizard.wizard.database.models.NoteType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class NoteCategoriesFragment : BaseFragment(false) {

    private var _binding: FragmentNoteCategoriesBinding? = null
    /**
     * Non-null only between onCreateView and onDestroyView; reading it outside that window throws.
     */
    private val binding get() = _binding!!
    private val createNoteViewModel: CreateNoteViewModel by activityViewModels()
    private val noteCategoriesViewModel: NoteCategoriesViewModel by activityViewModels()
    /**
     * The adapter holds this same list, so it is changed in place and then notifyDataSetChanged is
     * called, rather than being replaced.
     */
    private val categoryDataSource = arrayListOf<NoteType>()
    /**
     * Holds the first job launched by done(), so that repeated triggers cannot create more than
     * one category.
     */
    private var doneJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        setTitle(R.string.category)
        _binding = FragmentNoteCategoriesBinding.inflate(inflater, container, false)
        return _binding?.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val noteCategoryAdapter = NoteCategoryAdapter(categoryDataSource)
        binding.categoryRv.layoutManager = LinearLayoutManager(requireContext())
        binding.categoryRv.adapter = noteCategoryAdapter

        noteCategoriesViewModel.initialize()
        noteCategoriesViewModel.noteCategories.observe(viewLifecycleOwner) {
            if (it != null) {
                categoryDataSource.clear()
                // Entries whose objectId is Long.MAX_VALUE are dropped, and the rest are sorted by
                // ascending id, so adapter positions index this list directly.
                categoryDataSource.addAll(it.filter { category -> category.objectId != Long.MAX_VALUE }
                        .sortedBy { category -> category.objectId })
                // Registered after the list is filled so the id lookup runs against current
                // categories; if no category matches, the adapter gets an empty name.
                noteCategoriesViewModel.noteLiveData.observe(viewLifecycleOwner) {
                    noteCategoryAdapter.setCatName(categoryDataSource
                            .firstOrNull { cat -> cat.objectId == it.noteTypeId }?.name ?: "")
                }
                noteCategoryAdapter.notifyDataSetChanged()
            }
        }

        binding.addCategoryIv.setOnClickListener {
            done()
        }

        // Only IME_ACTION_DONE is consumed; returning false for other actions leaves them to the
        // default editor handling.
        binding.setCategoryEt.setOnEditorActionListener { v, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_DONE -> {
                    done()
                    hideKeyboard(requireActivity())
                    true
                }
                else -> false
            }
        }

        noteCategoryAdapter.onClickListener = object : NoteCategoryAdapter.OnClickListener {
            override fun onOptionEditClick(position: Int) {
                val item = categoryDataSource[position]
                noteCategoriesViewModel.edit(
                        item,
                        navController,
                        R.id.noteCategoriesFragment_to_editNoteCatFragment
                )
            }

            override fun onOptionDeleteClick(position: Int) {
                val item = categoryDataSource[position]
                // The category is first selected by id in the view model, then deleteCategory
                // works on that selection on the main thread.
                noteCategoriesViewModel.initializeById(item.objectId)
                GlobalScope.launch(Dispatchers.Main) {
                    noteCategoriesViewModel.deleteCategory(this@NoteCategoriesFragment)
                }
            }

            override fun onClick(position: Int) {
                val item = categoryDataSource[position]
                // Tapping a row makes it the note's category through the shared view model, then
                // returns to the previous screen.
                createNoteViewModel.setNoteCategoryId(item.objectId)
                navController?.popBackStack()
            }
        }
    }

    private fun done(): Job {
        // done() leaves the screen, so it runs once; later calls return the first job.
        doneJob?.let { return it }
        // The text is read before launching, so later edits do not change what gets created.
        val newCategoryName = binding.setCategoryEt.text.toString()
        val job = GlobalScope.launch(Dispatchers.Main) {
            // A blank name skips creation but still leaves the screen; for example, "   " creates
            // nothing and just pops back.
            if (newCategoryName.isNotBlank()) {
                val category = noteCategoriesViewModel.createNoteType(newCategoryName)
                createNoteViewModel.setNoteCategoryId(category.objectId)
            }
            // The coroutine runs in GlobalScope and can finish after the view is destroyed; in
            // that case popping is skipped.
            if (_binding != null) navController?.popBackStack()
        }
        doneJob = job
        return job
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.back_done, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.back -> navController?.popBackStack()
            R.id.done -> done()
        }
        // Returns true for every item, including ids not handled above.
        return true
    }
}
