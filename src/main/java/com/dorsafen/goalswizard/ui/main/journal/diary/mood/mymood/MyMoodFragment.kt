/*
 * Shows the user's mood history in a pager with last-week, last-month and last-year tabs. Three
 * LiveData streams from MyMoodViewModel each hand their list to one shared adapter through
 * setData. The account plan is read once when the view is created. On the Free plan the adapter
 * gets its free flag, tab changes are pushed back to the first tab, and an upgrade dialog can
 * appear that logs a Singular impression and opens the upgrade page. The options menu handles back
 * and done navigation.
 */
package com.dorsafen.goalswizard.ui.main.journal.diary.mood.mymood

import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.viewModels
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.singular.sdk.Singular
import com.dorsafen.goalswizard.ApplicationUtil
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.FragmentMyMoodBinding
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.wizard.DAL
import com.dorsafen.goalswizard.wizard.database.models.Account
import com.dorsafen.goalswizard.wizard.extensions.currentAccount
import org.json.JSONObject

class MyMoodFragment : BaseFragment(false){

    override val screenEventName: String = "My_Mood"

    private var _binding: FragmentMyMoodBinding? = null
    private var viewPagerAdapter: MyMoodViewPagerAdapter? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws a
     * NullPointerException.
     */
    private val binding get() = _binding!!
    private val myMoodViewModel by viewModels<MyMoodViewModel>()
    private var account: Account? = null
    /**
     * Stays Free until onViewCreated reads the real plan.
     */
    private var plan = Account.Plan.Free

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this flag onCreateOptionsMenu is never called and the back and done items never
        // appear.
        setHasOptionsMenu(true)
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        setTitle(getString(R.string.my_mood))
        _binding = FragmentMyMoodBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the fragment does not keep the destroyed view hierarchy alive.
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        account = Account.currentAccount()
        // With no current account, the plan comes from the account manager's authorized plan
        // instead.
        plan = account?.plan ?: DAL.instance.accountManager.getAuthorizedPlan()

        // The observers are registered before the adapter exists, so the safe call skips any value
        // that arrives while it is still null.
        myMoodViewModel.dataSourceWeek.observe(viewLifecycleOwner) {
            viewPagerAdapter?.setData(it)
        }
        myMoodViewModel.dataSourceMonth.observe(viewLifecycleOwner) {
            viewPagerAdapter?.setData(it)
        }
        myMoodViewModel.dataSourceYear.observe(viewLifecycleOwner) {
            viewPagerAdapter?.setData(it)
        }

        // The order here fixes the tab titles by position, so index 0 is the last-week tab that
        // free users are held on.
        val mTabs = arrayListOf(getString(R.string.last_week), getString(R.string.last_month), getString(R.string.last_year))

        // Starts with three empty lists; the last argument is true only on the Free plan.
        viewPagerAdapter = MyMoodViewPagerAdapter(
            mTabs,
            mutableListOf(), mutableListOf(), mutableListOf(), plan == Account.Plan.Free
        )

        binding.myMoodViewPager.orientation = ViewPager2.ORIENTATION_HORIZONTAL

        binding.myMoodViewPager.adapter = viewPagerAdapter

        TabLayoutMediator(binding.myMoodTabLayout, binding.myMoodViewPager){tab, position ->
            tab.text = mTabs[position]
        }.attach()

        // Free plan users are kept on the first tab
        binding.myMoodTabLayout.addOnTabSelectedListener(object :
            TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
               // On the Free plan, any selection moves the tab indicator back to position 0.
               if(plan == Account.Plan.Free)
                   tab.parent?.setScrollPosition(0, 0f, true)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
                updateTab(tab)
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
                updateTab(tab)
            }
        })
    }

    private fun updateTab(tab: TabLayout.Tab) {
        if(plan == Account.Plan.Free) {
            tab.parent?.setScrollPosition(0, 0f, true)
            // The dialog opens only when the selected position is not 0 at the moment of the call.
            // For example, reselecting tab 1 calls updateTab with position 1, so the dialog shows.
            if(binding.myMoodTabLayout.selectedTabPosition != 0) openDialog(
                ApplicationUtil.string.appNamePro,
                getString(R.string.my_mood_upgrade_account_dialog)
            )
        }
    }

    private fun openDialog(appName: String, message: String) {
        val bundle = bundleOf(
            "triggered_by" to message,
            "previous_screen" to screenEventName
        )
        // The event values are read back from the same bundle passed to the upgrade page, so the
        // analytics and the navigation carry the same triggered_by and previous_screen.
        val param = JSONObject()
        param.put("layout","Upgrade Account Popup")
        param.put("triggered_by",bundle.getString("triggered_by"))
        param.put("previous_screen",bundle.getString("previous_screen"))
        Singular.eventJSON("subscription_impression", param)
        // Not cancelable, so the dialog closes only through OK, and OK always leads to the upgrade
        // page.
        val builder = AlertDialog.Builder(ContextThemeWrapper(requireContext(), R.style.AlertDialogCustom))
            .setTitle(appName)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(getString(R.string.ok)) { _, _ ->
                openUpgradeAccountPage(R.id.my_mood_fragment, R.id.action_my_mood_to_accountStatusFragment, R.id.action_my_mood_to_accountStatusNewFragment, bundle)
                // Reattaches the same adapter to the pager after the upgrade navigation starts.
                binding.myMoodViewPager.adapter = viewPagerAdapter
            }
        builder.create().show()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.back_done, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.back -> {
                navController?.popBackStack()
            }
            R.id.done -> {
                // The action is defined from this destination only; navigating with it from
                // elsewhere would throw, so the check skips the call.
                if (navController?.currentDestination?.id == R.id.my_mood_fragment)
                    navController?.navigate(R.id.myMoodFragment_to_journalFragment)
            }
        }
        // Returns true for every item, including unknown ones, so the event is always reported as
        // handled.
        return true
    }

}
