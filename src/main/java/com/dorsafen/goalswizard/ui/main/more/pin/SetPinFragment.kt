/*
 * A PIN screen that checks or stores a four-digit code, kept in PrefManager.pinCode, according to
 * a SetPinType mode. newInstance places the mode in the arguments, and onCreate reads it back. The
 * mode then decides the title, the back behaviour, the menu shown and what happens when the fourth
 * digit is typed. In Old mode a correct code switches this same fragment to New, so a change of
 * PIN takes two entries on one screen. The forgot action clears the PIN; in Enter mode it also
 * logs the account out and restarts the app at SplashActivity.
 */
package com.dorsafen.goalswizard.ui.main.more.pin

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.core.os.bundleOf

import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.FragmentSetPinBinding
import com.dorsafen.goalswizard.manager.PrefManager
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.ui.hideKeyboard
import com.dorsafen.goalswizard.ui.showDialog
import com.dorsafen.goalswizard.ui.showKeyboard
import com.dorsafen.goalswizard.ui.calendar.CalendarActivity
import com.dorsafen.goalswizard.ui.launcher.SplashActivity
import com.dorsafen.goalswizard.wizard.database.models.Account
import com.dorsafen.goalswizard.wizard.extensions.logout

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SetPinFragment : BaseFragment(false) {
    private var _binding: FragmentSetPinBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; any access outside that window throws.
     */
    private val binding get() = _binding!!
    /**
     * Enter is the default when no arguments are given. The field is a var because Old mode
     * rewrites it to New after a correct entry.
     */
    var type: SetPinType = SetPinType.Enter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without this call onCreateOptionsMenu is never invoked, and no close or forgot item
        // appears.
        setHasOptionsMenu(true)

        // Any arguments present must hold a SetPinType under PIN_TYPE, as newInstance guarantees;
        // the cast throws if the entry is missing.
        arguments?.let { type = it.get(PIN_TYPE) as SetPinType }
        // Registering with the fragment as lifecycle owner ties the callback to this fragment's
        // lifetime.
        activity?.onBackPressedDispatcher?.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // The entry screen must not be bypassed, so back leaves the activity
                if (type == SetPinType.Enter) {
                    activity?.finish()
                } else {
                    navController?.popBackStack()
                }
            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Enter and Disable share the enter_pin title; only New and Old get titles of their own.
        val title = when (type) {
            SetPinType.New -> getString(R.string.new_pin)
            SetPinType.Old -> getString(R.string.old_pin)
            else -> getString(R.string.enter_pin)
        }
        setTitle(title)

        _binding = FragmentSetPinBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Locks the screen to portrait only inside CalendarActivity; onDestroyView undoes this.
        if (requireActivity() is CalendarActivity) {
            requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        binding.txtPinEntry.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                // Acts only at exactly four characters. For example, typing 1,2,3,4 triggers the
                // check on the fourth digit. The setText(null) calls below fire this callback
                // again with length 0, and that pass does nothing.
                if (s.toString().length == 4) {
                    if (type == SetPinType.Enter) {
                        if (PrefManager.pinCode == s.toString()) {
                            navController?.popBackStack()
                        } else {
                            binding.txtPinEntry.setText(null)
                            Toast.makeText(context, getString(R.string.incorrect), Toast.LENGTH_SHORT).show()
                        }
                    } else if (type == SetPinType.Disable) {
                        if (PrefManager.pinCode == s.toString()) {
                            PrefManager.pinCode = null
                            navController?.popBackStack()
                        } else {
                            binding.txtPinEntry.setText(null)
                            Toast.makeText(context, getString(R.string.incorrect), Toast.LENGTH_SHORT).show()
                        }
                    } else if (type == SetPinType.New) {
                        // A new code is saved from a single entry, with no confirming second
                        // entry.
                        PrefManager.pinCode = s.toString()
                        navController?.popBackStack()
                    } else if (type == SetPinType.Old) {
                        if (PrefManager.pinCode == s.toString()) {
                            // Switching the mode makes the next four digits go through the New
                            // branch, which stores them and closes the screen.
                            type = SetPinType.New
                            setTitle(getString(R.string.new_pin))
                            binding.txtPinEntry.setText(null)
                        } else {
                            binding.txtPinEntry.setText(null)
                            Toast.makeText(context, getString(R.string.incorrect), Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        })

        // Focus and keyboard are raised so digits can be typed at once.
        binding.txtPinEntry.requestFocus()
        showKeyboard(requireContext())
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        when (type) {
            // The Enter screen offers no close item, so the lock screen can only be answered or
            // reset; Disable offers both close and forgot.
            SetPinType.Enter -> inflater.inflate(R.menu.forgot, menu)
            SetPinType.Disable -> inflater.inflate(R.menu.close_forgot, menu)
            else -> inflater.inflate(R.menu.close, menu)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.close -> {
                navController?.popBackStack()
            }
            R.id.forgot -> {
                // On the lock screen the PIN goes only with the account: the app starts over signed out, and the
                // account's password lets its owner back in.
                showDialog(
                    requireContext(),
                    getString(R.string.forgot),
                    getString(if (type == SetPinType.Enter) R.string.forgot_pin_sign_out_message else R.string.forgot_pin_message),
                    getString(R.string.yes),
                    getString(R.string.no),
                    positiveCallback = {
                        GlobalScope.launch(Dispatchers.Main) {
                            // The PIN is cleared before either branch, so it is gone whether the
                            // user signs out or stays.
                            PrefManager.pinCode = null
                            if (type == SetPinType.Enter) {
                                // Logout runs on the IO dispatcher; execution resumes on Main
                                // before the activity calls.
                                withContext(Dispatchers.IO) { Account.logout() }
                                activity?.let {
                                    it.startActivity(Intent(it, SplashActivity::class.java))
                                    // Finishing the whole task leaves no locked screen below the
                                    // fresh SplashActivity.
                                    it.finishAffinity()
                                }
                            } else {
                                navController?.popBackStack()
                            }
                        }
                    }
                )
            }
        }
        // Every item counts as handled, including ids not matched above.
        return true
    }

    override fun onStop() {
        super.onStop()

        hideKeyboard(requireActivity())
    }

    override fun onDestroyView() {
        if (requireActivity() is CalendarActivity) {
            // Restores sensor-driven rotation, undoing the lock set in onViewCreated.
            requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
        }

        // Dropping the binding releases the view hierarchy while the fragment itself lives on.
        _binding = null
        super.onDestroyView()
    }

    companion object {
        const val PIN_TYPE = "screen_type"

        /**
         * Keeping the mode in arguments means onCreate can read it again whenever the fragment is
         * recreated.
         */
        fun newInstance(type: SetPinType) = SetPinFragment().apply { arguments = bundleOf(PIN_TYPE to type) }
    }
}
