/*
 * Shows a searchable contact list and lets the user invite a collaborator by typed email or
 * re-send an invite to a listed one. Each edit of the email field calls ContactsViewModel.search,
 * and the view model's dataSource LiveData is copied into the list that ContactsAdapter reads. The
 * add icon and an item's resend action both open a confirmation dialog, and its OK button calls
 * sendInviteRequest on the main dispatcher. The view model's progressDialog LiveData then shows a
 * blocking progress dialog on true, and on false dismisses it and leaves the screen.
 */
package com.dorsafen.goalswizard.ui.main.shareobject

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager

import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.FragmentContactBinding
import com.dorsafen.goalswizard.dialogs.ProgressBarDialogFragment
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.wizard.database.models.Collaborator

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ContactFragment : BaseFragment(false) {

    private var _binding: FragmentContactBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, because _binding is null outside
     * the view's lifetime.
     */
    private val binding get() = _binding!!

    private val contactsViewModel: ContactsViewModel by viewModels()
    /**
     * The adapter holds this same list object, so updates change it in place rather than replacing
     * it.
     */
    private val dataSource = mutableListOf<Collaborator>()

    private lateinit var progressBarDialog: ProgressBarDialogFragment

    companion object {
        @JvmStatic
        fun newInstance() = ContactFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // Created once per fragment instance and made non-cancelable, so a back press cannot hide
        // it while a request is pending.
        progressBarDialog = ProgressBarDialogFragment.newInstance()
        progressBarDialog.isCancelable = false
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        setTitle(R.string.contacts)

        _binding = FragmentContactBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setEditTextHint()

        binding.addNewContactIv.setOnClickListener {
            // An empty field opens no dialog; the email format is not checked here.
            if (binding.addNewContactEt.text.toString().isNotEmpty())
                inviteDialog(null, binding.addNewContactEt.text.toString(), true)
        }

        val adapter = ContactsAdapter(dataSource, shareAdapterClickListener)
        binding.addNewContactRv.adapter = adapter
        binding.addNewContactRv.layoutManager = LinearLayoutManager(requireContext())

        // Null emissions are skipped; clear plus addAll refills the list the adapter already
        // holds, then redraws every row.
        contactsViewModel.dataSource.observe(viewLifecycleOwner) {
            it?.also {
                dataSource.clear()
                dataSource.addAll(it)
                adapter.notifyDataSetChanged()
            }
        }

        // Any false value both hides the dialog and pops the back stack, so the screen closes even
        // if the dialog was never shown.
        contactsViewModel.progressDialog.observe(viewLifecycleOwner) {
            it?.let {
                if (it)
                    progressBarDialog.show(childFragmentManager, "ProgressBarDialogFragment")
                else {
                    progressBarDialog.dismiss()
                    navController?.popBackStack()
                }
            }
        }

        contactsViewModel.toast.observe(viewLifecycleOwner) {
            it?.let {
                Toast.makeText(requireContext(), it, Toast.LENGTH_LONG).show()
            }
        }

        // Only clickability changes; the icon stays visible when disabled.
        contactsViewModel.showInviteFriendButton.observe(viewLifecycleOwner) {
            it?.let {
                binding.addNewContactIv.isClickable = it
            }
        }

        binding.addNewContactEt.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            // Runs a search on every keystroke, including an empty string once the field is
            // cleared.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                contactsViewModel.search(s.toString())
            }
        })
    }

    /**
     * A property initializer, so it is already set when onViewCreated passes it to the adapter,
     * even though it is declared below.
     */
    private val shareAdapterClickListener = object : ShareAdapter.OnItemClickListener {
        override fun onReSendClick(collaborator: Collaborator) {
            // A collaborator without an email gets an empty address in the dialog text and is sent
            // with newContact false.
            inviteDialog(collaborator, collaborator.email ?: "", false)
        }

        override fun onChangeCollaborator(collaborator: List<Collaborator>, position: Int) {
        }

    }

    private fun inviteDialog(collaborator: Collaborator?, email: String, newContact: Boolean) {
        val text = getString(R.string.invite_dialog_massage)
        // The string resource must contain a single format placeholder, which the email fills.
        val message = String.format(text, email)

        // Non-cancelable, so tapping outside or pressing back does not dismiss it.
        AlertDialog.Builder(
            ContextThemeWrapper(
                requireContext(),
                R.style.AlertDialogCustom
            )
        )
            .setMessage(message)
            .setPositiveButton(
                getString(R.string.ok)
            ) { _, _ -> sendInvite(collaborator, newContact) }
            .setCancelable(false)
            .show()
    }

    private fun sendInvite(collaborator: Collaborator?, newContact: Boolean) {
        // The job is launched in GlobalScope, so it is not cancelled when this fragment or its
        // view is destroyed.
        GlobalScope.launch(Dispatchers.Main) {
            sendInviteRequest(
                newContact,
                this@ContactFragment,
                collaborator
            )
        }
    }

    private fun setEditTextHint() {
        binding.addNewContactEt.hint = getString(R.string.enter_new_email)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.back, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.back) {
            navController?.popBackStack()
        }
        // Every menu item is reported as handled, not just back.
        return true
    }
}
