/*
 * Runs a full-screen TV player as one WebView page. Once the first layout reports real sizes,
 * onCreate picks a page address from the display density and resolution, then sets up, clears and
 * loads the WebView with no-cache headers. The Enter and Back remote keys are passed to the page
 * through window.postMessage. Back leaves the activity only when the page's CAN_GO_BACK global is
 * not true. A main-frame load error puts an ErrorFragment over the content.
 */
package tv.daltedor.player

import android.annotation.SuppressLint
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.webkit.WebViewDatabase
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.analytics.FirebaseAnalytics

class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate. onResume relies on this, and the lifecycle runs onCreate first.
     */
    lateinit var stage: WebView

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        FirebaseAnalytics.getInstance(this).logEvent("app_start", null)
        setContentView(R.layout.activity_main)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // API 30 and above use the insets controller. Older versions fall back to the deprecated
        // immersive-sticky UI flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
            window.insetsController?.systemBarsBehavior =
                WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }

        supportActionBar?.hide()
        stage = findViewById(R.id.stage)

        val view = findViewById<View>(android.R.id.content)
        // Posted so that focus is requested after the content view is attached.
        view.post {
            view.isFocusable = true
            view.isFocusableInTouchMode = true
            view.requestFocus()
        }

        view.viewTreeObserver.addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // Removed on its first call so the page is set up and loaded only once,
                    // although later layouts would fire the listener again.
                    view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    val width = view.width
                    val height = view.height
                    val density = resources.displayMetrics.density
                    val displayWidth = resources.displayMetrics.widthPixels
                    val displayHeight = resources.displayMetrics.heightPixels
                    Log.d("DisplayDimensions", "Width: $displayWidth, Height: $displayHeight, density: $density")
                    Log.d("ActivityDimensions", "Width: $width, Height: $height")

                    // Pick the player variant that matches the display resolution
                    val playerUrl = if (density > 1) "https://app.tvframe.example" else "https://app.tvframe.example/"
                    // Example: density 2 on a 1920x1080 display gets the FHD path. Density 1 on
                    // any display gets the base address with a trailing slash. Density above 1 at
                    // any other size gets the base address without the slash.
                    val newPlayerUrl = when {
                        density > 1 && displayWidth == 1920 && displayHeight == 1080 -> "https://app.tvframe.example/FHD/"
                        density > 1 && displayWidth == 1280 && displayHeight == 720 -> "https://app.tvframe.example/HD/"
                        else -> playerUrl
                    }

                    Log.d("LoadingUrl", "URL: $newPlayerUrl")

                    stage.apply {
                        setInitialScale(100)
                        settings.textZoom = 100
                        settings.javaScriptEnabled = true
                        settings.useWideViewPort = true
                        settings.cacheMode = WebSettings.LOAD_NO_CACHE
                        settings.loadWithOverviewMode = true
                        settings.allowContentAccess = true
                        settings.domStorageEnabled = true
                        settings.mediaPlaybackRequiresUserGesture = false

                        // Cache, history and stored HTTP auth credentials are wiped before the
                        // load, and the headers below ask for no caching, so each start fetches a
                        // fresh page.
                        clearCache(true)
                        clearHistory()

                        settings.cacheMode = WebSettings.LOAD_NO_CACHE
                        context?.let { WebViewDatabase.getInstance(it).clearHttpAuthUsernamePassword() }

                        val headers = mapOf(
                            "Cache-Control" to "no-cache",
                            "Pragma" to "no-cache",
                            "Expires" to "0"
                        )

                        // Exposes WebAppInterface to page scripts as the global Android object, so
                        // the page can call Android.showToast.
                        addJavascriptInterface(WebAppInterface(context), "Android")
                        webViewClient = object : WebViewClient() {
                            // Called for main-frame errors only.
                            @Suppress("DEPRECATION")
                            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                                // commitNow attaches and creates the fragment synchronously, so
                                // setErrorContent can use its context and resources right after.
                                val errorFragment = ErrorFragment()
                                supportFragmentManager.beginTransaction().add(android.R.id.content, errorFragment).commitNow()
                                errorFragment.setErrorContent()
                            }
                        }

                        this.loadUrl(newPlayerUrl, headers)
                    }
                }
            }
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onResume() {
        super.onResume()
        // Reloads the current page each time the activity comes back to the foreground.
        stage.reload()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        Log.d("INTERACTION", keyCode.toString())

        when (keyCode) {
            KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_CENTER -> {
                sendMessage("Enter")
                return true
            }
            KeyEvent.KEYCODE_BACK -> {
                // The result arrives later as a JSON-encoded string, so only the literal true
                // counts. Anything else, including null or an undefined global, ends the activity.
                stage.evaluateJavascript("window.CAN_GO_BACK") { result: String? ->
                    runOnUiThread {
                        if (result == "true") {
                            sendMessage("Back")
                        } else {
                            super@MainActivity.onKeyDown(keyCode, event)
                            finish()
                        }
                    }
                }
                // The key is consumed at once because the decision is made later, inside the
                // callback.
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    private fun sendMessage(message: String) {
        // The message is placed inside a single-quoted JavaScript string. Callers pass only the
        // fixed words Enter and Back.
        val js = "window.postMessage('$message', '*');"
        runOnUiThread {
            stage.evaluateJavascript(js, null)
        }
    }
}
