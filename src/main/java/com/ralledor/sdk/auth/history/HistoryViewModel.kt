/*
 * Loads the saved login history accounts off the main thread and exposes them as LiveData.
 * fetchHistoryAccounts runs in viewModelScope, so the work is cancelled when the ViewModel is
 * cleared.
 */
package com.ralledor.sdk.auth.history

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralledor.core.entities.LoginHistory
import com.ralledor.sdk.common.bridge.AdapterUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HistoryViewModel : ViewModel() {

    private val _loginHistories = MutableLiveData<List<LoginHistory>>()
    val loginHistories: LiveData<List<LoginHistory>> = _loginHistories

    fun fetchHistoryAccounts() {
        viewModelScope.launch {
            val promise = withContext(Dispatchers.IO) {
                AdapterUtil.sdkCore?.getHistoryAccounts()
            }
            // If sdkCore or the result is null, nothing is posted and observers keep the previous
            // list.
            promise?.result?.let { result ->
                _loginHistories.postValue(result.asList())
            }
        }
    }
}
