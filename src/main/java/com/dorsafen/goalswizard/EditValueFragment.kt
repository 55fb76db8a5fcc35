/*
 * Lets the user edit one name stored in the goal settings view model, which is shared across the
 * activity. Each change to the text field is written to the view model, and the change button or
 * the done menu item saves it and pops the back stack. The button's visibility is set from two
 * places: the view model's doneIsVisible LiveData and whether the field is empty. Whichever
 * updated last wins. The title argument sets both the toolbar title and the button label.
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
import com.dorsafen.goalswizard.databinding.FragmentEditValueBinding
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.ui.main.goals.GoalSettingsViewModel

class EditValueFragment : BaseFragment(true) {

    private var _binding: FragmentEditValueBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws a
     * NullPointerException.
     */
    private val binding get() = _binding!!

    /**
     * Scoped to the activity, so the typed name stays in the view model after this fragment is
     * popped.
     */
    private val goalSettingsViewModel: GoalSettingsViewModel by activityViewModels()

    var title: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        // Stays null when no arguments or no "title" entry were passed.
        title = arguments?.getString("title")
        savedInstanceState?.putString("valueTitle", title)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding = FragmentEditValueBinding.inflate(inflater, container, false)
        val root: View = binding.root

        // Fall back to the saved title when no argument was passed
        val currentTitle = title
        if (currentTitle != null) {
            setTitle(currentTitle)
        } else {
            setTitle(savedInstanceState?.getString("valueTitle"))
        }

        return root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A null value is ignored, so the button keeps whatever visibility it had before.
        goalSettingsViewModel.doneIsVisible.observe(viewLifecycleOwner) { visibility ->
            if (visibility != null) {
                binding.changeBtn.visibility = visibility
            }
        }

        // Example: a title equal to the edit_value string gives the "change" label; any other
        // title, including null, gives "create".
        val changeTitle = if (title == getString(R.string.edit_value)) {
            R.string.change
        } else {
            R.string.create
        }
        binding.changeBtn.text = getString(changeTitle)

        // The text is filled in before the watcher is added, so this initial fill does not call
        // setName.
        binding.editValueEt.setText(goalSettingsViewModel.getGoalSettingsName())
        binding.editValueEt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                goalSettingsViewModel.setName(s?.toString() ?: "")
                // An empty field hides the button until text is typed again or doneIsVisible
                // emits.
                binding.changeBtn.visibility = if (s.toString().isNotEmpty()) View.VISIBLE else View.GONE
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        binding.changeBtn.setOnClickListener {
            // Saving happens before popping, so the view model is persisted before this screen
            // leaves.
            goalSettingsViewModel.save()
            navController?.popBackStack()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.cancel_done, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.done -> {
                goalSettingsViewModel.save()
                navController?.popBackStack()
            }
            // Cancel leaves without calling save, but earlier keystrokes have already been written
            // through setName.
            R.id.cancel -> {
                navController?.popBackStack()
            }
            else -> navController?.navigateUp()
        }

        return true
    }
}
