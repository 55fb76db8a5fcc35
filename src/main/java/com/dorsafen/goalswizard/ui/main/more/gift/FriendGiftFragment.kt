/*
 * Lets the user invite friends to a gift by email and lists the friends already invited. Typing in
 * the text field filters the list through the view model's search. Once the text matches an email
 * pattern, the send button appears. Sending passes the gift text to sendEmail and then records the
 * invite in the view model. The view model's list and toast LiveData are observed for the view's
 * lifetime, and the list is copied into a local list that the adapter shares. Row button taps and
 * the claim button come back here, and they call the view model from coroutines on the main
 * dispatcher.
 */
package com.dorsafen.goalswizard.ui.main.more.gift

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import com.dorsafen.goalswizard.ApplicationUtil
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.FragmentFriendGiftBinding
import com.dorsafen.goalswizard.manager.PrefManager
import com.dorsafen.goalswizard.sendEmail
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.ui.main.utils.AppStore
import com.dorsafen.goalswizard.wizard.database.models.Account
import com.dorsafen.goalswizard.wizard.database.models.SWFriend
import com.dorsafen.goalswizard.wizard.extensions.currentAccount
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class FriendGiftFragment : BaseFragment(true) {

    private var _binding: FragmentFriendGiftBinding? = null
    /**
     * Reading this outside the span from onCreateView to onDestroyView throws, because _binding is
     * null there.
     */
    internal val binding get() = _binding!!
    internal val friendGiftViewModel: FriendsGiftViewModel by viewModels()

    /**
     * The adapter is given this same list instance, so it is refilled in place rather than
     * replaced; assigning a new list would leave the adapter showing the old one.
     */
    private val dataSource = mutableListOf<SWFriend>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu is not called and the back item never appears.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        setTitle(R.string.free_premium_subscription, false, true)
        _binding = FragmentFriendGiftBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding means the destroyed views are no longer referenced, and any later
        // access to binding throws.
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.tvGiftDetails.setText(R.string.gift_a_friend_details)

        // The claim button shows only when the stored count of friends who invited this user is
        // above zero.
        binding.btnClaimDiscount.visibility =
            if (PrefManager.friendsInvitedMeCount > 0) View.VISIBLE else View.GONE
        binding.btnClaimDiscount.setOnClickListener {
            // With no current account, the claim still goes ahead with an empty string as the
            // email.
            val email = Account.currentAccount()?.email ?: ""
            claimDiscount(email)
        }

        setEditTextHint()

        val friendsAdapter = FriendsAdapter(dataSource, friendAdapterClickListener)
        binding.addNewContactRv.adapter = friendsAdapter
        binding.addNewContactRv.layoutManager = LinearLayoutManager(requireContext())

        friendGiftViewModel.dataSetLiveData.observe(viewLifecycleOwner) {
            // Null emissions are ignored, so the list keeps its last contents.
            if (it != null) {
                dataSource.clear()
                dataSource.addAll(it)
                // The whole list may have changed, so every row is rebound.
                friendsAdapter.notifyDataSetChanged()
            }
        }

        friendGiftViewModel.toast.observe(viewLifecycleOwner) {
            it?.let {
                Toast.makeText(requireContext(), it, Toast.LENGTH_LONG).show()
            }
        }

        binding.btnAction.setOnClickListener {
            // With no friend and newContact set, sendInvite reads the address from the text field.
            sendInvite(null, true)
        }

        binding.addNewContactEt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                binding.btnAction.visibility =
                    if (Patterns.EMAIL_ADDRESS.matcher(s.toString()).matches()) View.VISIBLE else View.GONE
                // The search runs on every change, including empty text and partial addresses.
                friendGiftViewModel.search(s.toString())
            }

            override fun afterTextChanged(s: Editable?) {}
        })
    }

    private fun setEditTextHint() {
        binding.addNewContactEt.hint = getString(R.string.enter_new_email)
    }

    private fun claimDiscount(email: String) {
        GlobalScope.launch(Dispatchers.Main) {
            friendGiftViewModel.claimDiscount(email)
        }
    }

    private fun sendInvite(friend: SWFriend?, newContact: Boolean) {
        GlobalScope.launch(Dispatchers.Main) {
            // A new contact takes the typed address, a resend uses the friend's stored one
            val email = if (newContact) binding.addNewContactEt.text.toString() else friend?.email ?: ""
            // The gift email goes out through sendEmail first, and only then is the invite
            // recorded in the view model.
            sendGiftEmail(email)
            friendGiftViewModel.invite(email)
        }
    }

    private val friendAdapterClickListener = object : FriendsAdapter.OnItemClickListener {
        override fun onReSendClick(friend: SWFriend) {
            sendInvite(friend, false)
        }
    }

    internal fun sendGiftEmail(email: String) {
        val myAppName = ApplicationUtil.string.appName()
        val myAppWebSite = ApplicationUtil.string.appUrl()
        val myAppAmazonStore = ApplicationUtil.string.appGooglePlayUrl()
        val ourAppUrl = AppStore.link
        // The body's format arguments are filled in this order: app name, website, store link,
        // then the value from appGooglePlayUrl.
        sendEmail(
            requireContext(),
            email,
            getString(R.string.my_gift_to_you),
            getString(
                R.string.gift_email_body,
                myAppName,
                myAppWebSite,
                ourAppUrl,
                myAppAmazonStore
            )
        )
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.back, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.back) {
            // If navController is null, nothing happens.
            navController?.popBackStack()
        }
        // Every item is reported as handled, not only the back item.
        return true
    }


}
