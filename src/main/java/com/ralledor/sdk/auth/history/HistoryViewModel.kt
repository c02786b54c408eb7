package com.ralledor.sdk.auth.history

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralledor.core.entities.LoginHistory
import com.ralledor.core.utils.PromiseInterface
import com.ralledor.sdk.common.bridge.AdapterUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HistoryViewModel : ViewModel() {

    private val _loginHistories = MutableLiveData<List<LoginHistory>>()
    val loginHistories: LiveData<List<LoginHistory>> = _loginHistories

    /**
     * The core call runs on the IO dispatcher. If sdkCore or the promise result is null,
     * loginHistories is simply not updated.
     */
    fun fetchHistoryAccounts() {
        viewModelScope.launch {
            val promise = withContext(Dispatchers.IO) {
                AdapterUtil.sdkCore?.getHistoryAccounts() as PromiseInterface<*>?
            }
            // The result must be an Array<LoginHistory>. Any other type throws ClassCastException
            // inside this coroutine.
            promise?.result?.let { result ->
                @Suppress("UNCHECKED_CAST")
                _loginHistories.postValue((result as Array<LoginHistory>).asList())
            }
        }
    }
}
