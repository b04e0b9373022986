/*
 * Keeps one immutable State in a StateFlow that page scripts change through the
 * @JavascriptInterface methods and the activity changes through setNfcRead and
 * setConnectionParams. At start the camera button is shown, NFC is off, no tag is held and the
 * connection parameters are empty.
 */
package com.fenlevia.cd

import android.webkit.JavascriptInterface
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class MainViewModel : ViewModel() {
    /**
     * Positional order is showCamera, showNfc, nfcRead, ip, port.
     */
    private val _uiState = MutableStateFlow(State(true, false, null, "", ""))
    val uiState: StateFlow<State> = _uiState

    @JavascriptInterface
    fun showCamera() {
        if (!_uiState.value.showCamera) _uiState.update { it.copy(showCamera = true) }
    }

    @JavascriptInterface
    fun hideCamera() {
        if (_uiState.value.showCamera) _uiState.update { it.copy(showCamera = false) }
    }

    @JavascriptInterface
    fun startNfc() {
        if (!_uiState.value.showNfc) _uiState.update { it.copy(showNfc = true) }
    }

    @JavascriptInterface
    fun stopNfc() {
        if (_uiState.value.showNfc) _uiState.update { it.copy(showNfc = false) }
    }

    /**
     * Returns "" instead of null when no tag is held; the tag stays until resetTag clears it.
     */
    @JavascriptInterface fun nfcRead(): String = _uiState.value.nfcRead ?: ""

    @JavascriptInterface
    fun resetTag() {
        _uiState.update { it.copy(nfcRead = null) }
    }

    /**
     * Called from the NFC reader callback with the hex tag ID.
     */
    fun setNfcRead(nfcCode: String?) {
        _uiState.update { it.copy(nfcRead = nfcCode) }
    }

    fun setConnectionParams(ip: String, port: String) {
        _uiState.update { it.copy(ip = ip, port = port) }
    }

    data class State(
            val showCamera: Boolean,
            val showNfc: Boolean,
            val nfcRead: String?,
            val ip: String,
            val port: String
    )
}
