/*
 * Robolectric tests drive MainActivity through its WebView, its Compose camera button, the scanner
 * activity result and the NFC adapter. The page object is the JavaScript interface registered as
 * "Android", so tests call it the way the web page would. cameraButton idles the main looper
 * before each search so that pending UI changes show up in the semantics tree.
 */
package com.fenlevia.cd

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager.FEATURE_NFC
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions.OnClick
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties.ContentDescription
import androidx.compose.ui.semantics.getOrNull
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper.idleMainLooper
import org.robolectric.shadows.ShadowNfcAdapter
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Built and set up on first access, then shared by every later access within the same test.
     */
    private val activity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }
    private val webView get() = shadowOf(activity.window.decorView.find(WebView::class.java))
    private val page get() = webView.getJavascriptInterface("Android") as MainViewModel
    private val server get() = activity.getString(R.string.server_address)

    /**
     * Depth-first search that checks the view itself, then its children in index order, and
     * returns null when nothing matches.
     */
    private fun <T> View.find(type: Class<T>): T? =
            if (type.isInstance(this)) type.cast(this)
            else (this as? ViewGroup)?.run { List(childCount, ::getChildAt).firstNotNullOfOrNull { it.find(type) } }

    private fun cameraButton(): SemanticsNode? {
        idleMainLooper()
        // Matches only a node whose content description is exactly the single entry "Camera", so a
        // hidden button yields null.
        fun SemanticsNode.find(): SemanticsNode? =
                if (config.getOrNull(ContentDescription) == listOf("Camera")) this
                else children.firstNotNullOfOrNull { it.find() }
        return activity.window.decorView.find(ViewRootForTest::class.java)!!.semanticsOwner.rootSemanticsNode.find()
    }

    @Test
    fun startLoadsServerAddressWithCameraButton() {
        assertNotNull(cameraButton())
        assertEquals(server, webView.lastLoadedUrl)
    }

    @Test
    fun scannedCodeConnectsPageAndInvalidCodesDoNot() {
        // Only the last code carries both address and port; the first two must leave the page
        // unchanged, and the toast total must still be exactly one after each code.
        for (code in listOf("not a code", """{"address":"localhost"}""", """{"address":"localhost","port":9000}""")) {
            assertEquals(server, webView.lastLoadedUrl)
            cameraButton()!!.config[OnClick].action!!()
            idleMainLooper()
            val scanner = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(activity.getString(R.string.message_scan_qr), scanner.getStringExtra("PROMPT_MESSAGE"))
            // Feeds the code back as the scanner's SCAN_RESULT extra with RESULT_OK.
            shadowOf(activity).receiveResult(scanner, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", code))
            idleMainLooper()
            assertEquals(1, ShadowToast.shownToastCount())
        }
        assertEquals(activity.getString(R.string.message_invalid_qr), ShadowToast.getTextOfLatestToast())
        // The valid code's address and port become query parameters, so localhost and 9000 give
        // "$server?ip=localhost&port=9000".
        assertEquals("$server?ip=localhost&port=9000", webView.lastLoadedUrl)
    }

    @Test
    fun pageHidesAndShowsCameraButton() {
        page.hideCamera()
        assertNull(cameraButton())
        page.showCamera()
        assertNotNull(cameraButton())
    }

    @Test
    fun pageReadsNfcTag() {
        // Both the hardware flag and the system feature are set so that getDefaultAdapter returns
        // an adapter.
        ShadowNfcAdapter.setNfcHardwareExists(true)
        shadowOf(getApplication().packageManager).setSystemFeature(FEATURE_NFC, true)
        val adapter = shadowOf(NfcAdapter.getDefaultAdapter(activity))
        page.startNfc()
        idleMainLooper()
        assertTrue(adapter.isInReaderMode)
        // The tag id bytes 4, 0x1A and 0xB2 must read back as uppercase two-digit hex, "041AB2".
        adapter.dispatchTagDiscovered(Tag.createMockTag(byteArrayOf(4, 0x1A, 0xB2.toByte()), intArrayOf(), arrayOf(), 0))
        assertEquals("041AB2", page.nfcRead())
        page.resetTag()
        // After resetTag, nfcRead returns an empty string.
        assertEquals("", page.nfcRead())
        page.stopNfc()
        idleMainLooper()
        assertFalse(adapter.isInReaderMode)
    }
}
