/*
 * Hosts a web page in a WebView inside Compose and connects it to device features. Page scripts
 * call the view model through the "Android" JavaScript object to show the QR scan button or to
 * start and stop NFC reading. The view model's StateFlow then drives recomposition. NFC reader
 * mode is switched by a LaunchedEffect keyed on showNfc, and each tag ID is hex-encoded into
 * state. A scanned QR code with address and port becomes query parameters on the loaded URL, and
 * the WebView reloads only when that URL differs from its current one.
 */
package com.fenlevia.cd

import android.nfc.NfcAdapter
import android.os.Bundle
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import org.json.JSONObject

class MainActivity : ComponentActivity() {

    /**
     * viewModels() scopes the model to the activity, so the JavaScript bridge and Compose share
     * one instance that survives configuration changes.
     */
    private val viewModel: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The single WebView is created here and handed into composition, so recomposition reuses
        // it instead of building a new page.
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        // Exposes the view model's @JavascriptInterface methods to page scripts as window.Android;
        // only annotated methods are callable.
        webView.addJavascriptInterface(viewModel, "Android")
        // This is null on devices without NFC, and the safe calls below then turn NFC switching
        // into a no-op.
        val nfcAdapter = NfcAdapter.getDefaultAdapter(this)
        setContent {
            val state by viewModel.uiState.collectAsState()
            // Re-runs only when showNfc changes, so reader mode is toggled once per transition
            // rather than on every recomposition.
            LaunchedEffect(state.showNfc) {
                // Each ID byte becomes two uppercase hex digits, so bytes 0x04 and 0xA1 give
                // "04A1"; the flags enable NFC-A, B, F and V.
                if (!state.showNfc) nfcAdapter?.disableReaderMode(this@MainActivity)
                else nfcAdapter?.enableReaderMode(
                        this@MainActivity,
                        { tag -> viewModel.setNfcRead(tag.id.joinToString("") { "%02X".format(it) }) },
                        NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or
                                NfcAdapter.FLAG_READER_NFC_F or NfcAdapter.FLAG_READER_NFC_V,
                        null
                )
            }
            MaterialTheme {
                // Callbacks are passed as lambdas so MainPage needs no reference to the activity
                // or view model.
                MainPage(
                        state,
                        { Toast.makeText(this, R.string.message_invalid_qr, Toast.LENGTH_SHORT).show() },
                        viewModel::setConnectionParams,
                        webView
                )
            }
        }
    }
}

@Composable
fun MainPage(
        state: MainViewModel.State,
        showToast: () -> Unit,
        setConnectionParams: (String, String) -> Unit,
        webView: WebView
) {

    android.util.Log.d("CUSTOMER_DISPLAY", "INIT MAIN PAGE")

    // The launcher is registered during composition, before any button click launches it.
    val launcher =
            rememberLauncherForActivityResult(contract = ScanContract()) { result: ScanIntentResult ->
                android.util.Log.d("CUSTOMER_DISPLAY", "scanned code: ${result.contents}")
                // Non-JSON scan text makes JSONObject throw, which shows the toast; valid JSON
                // without address or port is silently ignored.
                try {
                    JSONObject(result.contents)
                            .takeIf { json -> json.has("address") && json.has("port") }
                            ?.run {
                                val ip = getString("address")
                                val port = getString("port")
                                android.util.Log.d("CUSTOMER_DISPLAY", "scanned code: $ip:$port")
                                setConnectionParams(ip, port)
                            }
                } catch (t: Throwable) {
                    showToast()
                }
            }

    Box(modifier = Modifier.fillMaxSize().imePadding()) {
        var fullUrl = stringResource(R.string.server_address)
        // "-1" marks connection params cleared while a new QR code is being scanned
        if (state.ip.isNotEmpty() && state.ip != "-1") {
            fullUrl = "$fullUrl?ip=${state.ip}&port=${state.port}"
        }
        // factory returns the existing WebView, and update runs on each recomposition.
        AndroidView(
                factory = { webView },
                update = { webViewUpdated ->
                    android.util.Log.d("CUSTOMER_DISPLAY", "Android view compose")
                    if (webViewUpdated.url != fullUrl) {
                        android.util.Log.d("CUSTOMER_DISPLAY", "Reload url")
                        webViewUpdated.loadUrl(fullUrl)
                    }
                }
        )
        // The page controls this button through showCamera and hideCamera.
        if (state.showCamera) {
            val options = ScanOptions().setPrompt(stringResource(R.string.message_scan_qr))
            // Setting "-1" first drops the query parameters, so the page reloads with the bare URL
            // until a new code is scanned.
            FloatingActionButton(
                    onClick = {
                        setConnectionParams("-1", "-1")
                        launcher.launch(options)
                    },
                    modifier = Modifier.align(Alignment.BottomEnd).padding(12.dp),
                    containerColor = MaterialTheme.colorScheme.primary,
                    contentColor = Color.White
            ) {
                Icon(imageVector = Icons.Default.PhotoCamera, contentDescription = "Camera")
            }
        }
        // This only logs; the page fetches the tag through nfcRead().
        if (state.nfcRead != null) {
            android.util.Log.e("CUSTOMER_DISPLAY", "NFC letto. Giro completato")
        }
    }
}
