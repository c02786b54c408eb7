/*
 * Shows the sign-in platforms tied to one history account and hands the user's pick back to the
 * hosting login activity. onCreate reads a JSON array of VerifiablePlatform from the
 * "verifiablePlatformsJson" argument and parses it with Gson into data. onViewCreated then gives
 * that list to LoginHistoryPlatformsAdapter and registers a click listener. The listener forwards
 * the platform, uuid and nickname of the tapped item to
 * LoginFragmentActivity.historyItemPlatformSelected. The view binding is valid only between
 * onCreateView and onDestroyView.
 */
package com.ralledor.sdk.auth.history

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.Gson
import com.ralledor.core.entities.VerifiablePlatform
import com.ralledor.core.logging.mdebug
import com.ralledor.sdk.auth.BaseFragment
import com.ralledor.sdk.auth.history.adapter.LoginHistoryPlatformsAdapter
import com.ralledor.sdk.auth.login.LoginFragmentActivity
import com.ralledor.sdk.databinding.LoginHistoryPlatformsBinding

class HistoryPlatformListFragment : BaseFragment() {

    private var _binding: LoginHistoryPlatformsBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, because _binding is null outside
     * that window.
     */
    private val binding get() = _binding!!
    private lateinit var fragmentLoginActivity: LoginFragmentActivity
    var data: List<VerifiablePlatform>? = null
    var adapter: LoginHistoryPlatformsAdapter = LoginHistoryPlatformsAdapter()

    fun buttonOnClick(view: View) {
        fragmentLoginActivity.buttonOnClick(view)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws ClassCastException if the fragment is hosted by any other activity type.
        fragmentLoginActivity = activity as LoginFragmentActivity
        mdebug("history account: original data string is::::::")
        // A missing argument falls back to an empty string, which the next step turns into null
        // data.
        val verifiablePlatformsJson = arguments?.getString("verifiablePlatformsJson", "") ?: ""
        mdebug("history account: original data string is: $verifiablePlatformsJson")
        try {
            // If parsing fails, the catch only logs, so data keeps its earlier value and the list
            // stays unset.
            data = if (verifiablePlatformsJson.isEmpty()) null else Gson().fromJson(verifiablePlatformsJson, Array<VerifiablePlatform>::class.java).toList()
        } catch (e: Exception){
            e.printStackTrace()
            mdebug("history account: original data parse failed. $verifiablePlatformsJson")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = LoginHistoryPlatformsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The adapter field outlives the view, so it is detached here before the binding is
        // dropped.
        binding.loginHistoryPlatformsList.adapter = null
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.fragmentHead.commonTitle.text = ""
        val target = binding.loginHistoryPlatformsList
        val list = data
        // With null data, the list gets no layout manager and no adapter, so it shows nothing.
        if (list != null) {
            adapter.setOnItemClickListener(object : LoginHistoryPlatformsAdapter.OnItemClickListener {
                override fun onItemClick(position: Int) {
                    // Only a non-null item from the adapter is forwarded to the activity.
                    adapter.getData(position)?.let {
                        fragmentLoginActivity.historyItemPlatformSelected(it.platform, it.uuid, it.nickname)
                    }
                }
            })
            target.layoutManager = LinearLayoutManager(context)
            adapter.setData(list)
            target.adapter = adapter
            adapter.notifyDataSetChanged()
        }
    }
}
