/*
 * Drives MainActivity under Robolectric and checks its web view, named stage, through that view's
 * shadow: the page and headers it loads, the script it runs for remote keys, and how it handles
 * resume, a page-side toast and load errors. Each test starts with launch. launch runs the
 * activity to its resumed state, then idles the main looper so that work posted during the first
 * layout has run. The shadow keeps only the latest URL, script or callback, so each assertion
 * follows its action directly.
 */
package tv.daltedor.player

import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.WindowManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Only resumeReloadsPage drives this controller again after launch, to pause and resume it.
     * displayPicksPlayerPage builds a fresh controller for each display size.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java)

    /** Launches MainActivity as the launcher does and lets its first layout load the page. */
    private fun launch(controller: ActivityController<MainActivity> = this.controller): MainActivity =
        controller.setup().get().also { shadowOf(Looper.getMainLooper()).idle() }

    /**
     * The shadow of stage exposes the last URL, headers, reload count, evaluated script and script
     * callback.
     */
    private val MainActivity.page get() = shadowOf(stage)

    /**
     * Sends only an ACTION_DOWN event and returns whether the activity consumed it.
     */
    private fun MainActivity.press(keyCode: Int) = dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))

    @Test
    fun startLogsKeepsScreenOnAndLoadsPlayerPageUncached() {
        val activity = launch()
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").any { it.msg.contains("app_start") })
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertEquals("https://app.tvframe.example/", activity.page.lastLoadedUrl)
        assertEquals(mapOf("Cache-Control" to "no-cache", "Pragma" to "no-cache", "Expires" to "0"),
            activity.page.lastAdditionalHttpHeaders)
    }

    @Test
    fun displayPicksPlayerPage() {
        mapOf(
            "w960dp-h540dp-xhdpi" to "https://app.tvframe.example/FHD/",
            "w640dp-h360dp-xhdpi" to "https://app.tvframe.example/HD/",
            "w800dp-h600dp-xhdpi" to "https://app.tvframe.example",
        ).forEach { (qualifiers, url) ->
            RuntimeEnvironment.setQualifiers(qualifiers)
            // setQualifiers applies to the next build, so each launch sees one display, and the
            // qualifiers string doubles as the failure message. For example, 960x540 dp picks FHD
            // and 640x360 picks HD. 800x600 matches neither and gets the base address with no
            // trailing slash.
            assertEquals(qualifiers, url, launch(Robolectric.buildActivity(MainActivity::class.java)).page.lastLoadedUrl)
        }
    }

    @Test
    fun resumeReloadsPage() {
        val activity = launch()
        // The count is read after launch, so only the reload caused by this resume is measured.
        val reloads = activity.page.reloadInvocations
        controller.pause().resume()
        assertEquals(reloads + 1, activity.page.reloadInvocations)
    }

    @Test
    fun enterAndDpadCenterPostEnter() {
        val activity = launch()
        for (key in listOf(KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_CENTER)) {
            // Both keys must be consumed and both must post the same message.
            assertTrue(activity.press(key))
            assertEquals("window.postMessage('Enter', '*');", activity.page.lastEvaluatedJavascript)
        }
    }

    @Test
    fun backPostsBackWhenPageCanGoBackElseFinishes() {
        val activity = launch()
        activity.press(KeyEvent.KEYCODE_BACK)
        // Back first only queries window.CAN_GO_BACK. The activity decides what to do in the
        // callback.
        assertEquals("window.CAN_GO_BACK", activity.page.lastEvaluatedJavascript)
        // Invoking the captured callback plays the page's answer.
        activity.page.lastEvaluatedJavascriptCallback.onReceiveValue("true")
        assertEquals("window.postMessage('Back', '*');", activity.page.lastEvaluatedJavascript)
        assertFalse(activity.isFinishing)

        activity.press(KeyEvent.KEYCODE_BACK)
        // A WebView returns "null" for an undefined value, and the activity then finishes instead
        // of posting Back.
        activity.page.lastEvaluatedJavascriptCallback.onReceiveValue("null")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pageShowsToastThroughAndroidInterface() {
        (launch().page.getJavascriptInterface("Android") as WebAppInterface).showToast("Hello")
        assertEquals("Hello", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun onlyMainFrameErrorShowsErrorScreenThatDismisses() {
        val activity = launch()
        // Calls the client's onReceivedError directly with a host-lookup failure. The requests
        // differ only in whether they target the main frame.
        fun loadError(mainFrame: Boolean) = activity.page.webViewClient.onReceivedError(activity.stage,
            object : WebResourceRequest {
                override fun getUrl() = Uri.parse("https://app.tvframe.example/")
                override fun isForMainFrame() = mainFrame
                override fun isRedirect() = false
                override fun hasGesture() = false
                override fun getMethod() = "GET"
                override fun getRequestHeaders() = emptyMap<String, String>()
            },
            object : WebResourceError() {
                override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
                override fun getDescription() = "host lookup failed"
            })
        // The error screen is looked up in the content container, and null means none is showing.
        fun shown() = activity.supportFragmentManager.findFragmentById(android.R.id.content) as ErrorFragment?

        loadError(mainFrame = false)
        // An error from a subframe or subresource must leave the page in place.
        assertNull(shown())

        loadError(mainFrame = true)
        val fragment = shown()!!
        assertEquals(activity.getString(R.string.app_name), fragment.title)
        assertEquals(activity.getString(R.string.error_fragment_message), fragment.message)
        val button = fragment.requireView().findViewById<Button>(androidx.leanback.R.id.button)
        assertEquals(activity.getString(R.string.dismiss_error), button.text)
        button.performClick()
        // Idling lets the fragment removal commit before it is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shown())
        // Dismissing removes only the error screen; the activity keeps running.
        assertFalse(activity.isFinishing)
    }
}
