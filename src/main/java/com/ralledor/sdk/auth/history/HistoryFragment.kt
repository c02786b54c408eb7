/*
 * Shows the sign-in history list and forwards taps to the hosting LoginFragmentActivity. onCreate
 * keeps the activity, onCreateView inflates the binding, and onViewCreated wires the adapter's row
 * and footer listeners and hides close unless LoginFragmentActivity.isBack. It then observes
 * HistoryViewModel and asks it to load, redrawing the whole list on each update.
 */
package com.ralledor.sdk.auth.history

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.ralledor.sdk.auth.BaseFragment
import com.ralledor.sdk.auth.history.adapter.LoginHistoryAdapter
import com.ralledor.sdk.auth.login.LoginFragmentActivity
import com.ralledor.sdk.databinding.LoginHistoryPlatformsBinding

/**
 * The accounts this device signed in to, with a footer to use another account. A tap hands the
 * account to LoginFragmentActivity, which signs in with it or asks which platform to use.
 */
class HistoryFragment : BaseFragment() {

    private var _binding: LoginHistoryPlatformsBinding? = null
    /**
     * Valid only after onCreateView sets _binding; reading it before then throws.
     */
    private val binding get() = _binding!!
    private lateinit var fragmentLoginActivity: LoginFragmentActivity
    private val adapter = LoginHistoryAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Casts without a check, so hosting this fragment in any other activity throws
        // ClassCastException here.
        fragmentLoginActivity = activity as LoginFragmentActivity
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = LoginHistoryPlatformsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.fragmentHead.commonTitle.text = ""
        if (!LoginFragmentActivity.isBack) {
            binding.fragmentHead.commonClose.visibility = View.GONE
        }
        adapter.setOnItemClickListener(object : LoginHistoryAdapter.OnItemClickListener {
            override fun onItemClick(position: Int) {
                // When getData returns null for the position, the tap is ignored.
                adapter.getData(position)?.let { fragmentLoginActivity.historyItemClick(it) }
            }
        }, object : LoginHistoryAdapter.OnItemClickListener {
            override fun onItemClick(position: Int) {
                fragmentLoginActivity.historyFooterItemClick()
            }
        })
        binding.loginHistoryPlatformsList.layoutManager = LinearLayoutManager(context)
        binding.loginHistoryPlatformsList.adapter = adapter
        // ViewModelProvider(this) scopes the model to this fragment rather than to the activity.
        val viewModel = ViewModelProvider(this).get(HistoryViewModel::class.java)
        // Observed with the view's lifecycle owner, so updates stop once the view is destroyed.
        viewModel.loginHistories.observe(viewLifecycleOwner) {
            adapter.setData(it)
            // Redraws every row whenever the list changes.
            adapter.notifyDataSetChanged()
        }
        viewModel.fetchHistoryAccounts()
    }
}
