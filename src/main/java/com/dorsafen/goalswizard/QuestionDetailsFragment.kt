/*
 * Lets the user edit a question's text, with the title, hint and text supplied by an
 * activity-shared view model. The title observer lives for the whole fragment, while the hint and
 * text observers are tied to the view. A text watcher shows the done item's action view only for
 * non-blank text. Any menu selection navigates up, and only done passes the field's text to save.
 */
package com.dorsafen.goalswizard

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import com.dorsafen.goalswizard.databinding.FragmentQuestionDetailsBinding
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.viewmodels.QuestionDetailsViewModel

class QuestionDetailsFragment : BaseFragment(true) {

    private var _binding: FragmentQuestionDetailsBinding? = null
    private val binding get() = _binding!!

    private val questionDetailsViewModel: QuestionDetailsViewModel by activityViewModels()

    private var menuItem: MenuItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        // This uses the fragment's lifecycle rather than the view's, so it is registered once and
        // keeps the title current across view recreations.
        questionDetailsViewModel.titleLiveData.observe(this) {
            setTitle(it)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding = FragmentQuestionDetailsBinding.inflate(inflater, container, false)
        // This is a default that is replaced immediately when the title LiveData already holds a
        // value.
        setTitle(R.string.edit_question)
        questionDetailsViewModel.titleLiveData.value?.let { setTitle(it) }
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        questionDetailsViewModel.hintLiveData.observe(viewLifecycleOwner) {
            binding.etValue.hint = it
        }
        questionDetailsViewModel.questionLiveData.observe(viewLifecycleOwner) {
            // Setting the text triggers the watcher, so loaded questions also update the done
            // item.
            binding.etValue.setText(it)
        }

        binding.etValue.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                // Text made only of whitespace, for example "  ", counts as blank and hides the
                // action view.
                menuItem?.actionView?.visibility =
                    if (s.isNotEmpty() && s.isNotBlank()) View.VISIBLE else View.GONE
            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.back_done, menu)
        val item: MenuItem? = menu.findItem(R.id.done)
        // The item is kept so the watcher can reach it. Before the menu exists it is null, and the
        // watcher's update does nothing.
        menuItem = item
        // The done item starts shown only with a question typed, also when the toolbar is built
        // again; after that the watcher changes only its action view.
        item?.isVisible = _binding?.etValue?.text?.isNotBlank() == true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.done) {
            // Cancel, back and other items skip this and navigate up without saving.
            questionDetailsViewModel.save(binding.etValue.text.toString())
        }

        navController?.navigateUp()
        return true
    }
}
