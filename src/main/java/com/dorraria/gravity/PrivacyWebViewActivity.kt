/*
 * Shows a single web page under a title bar. The title and URL come from EXTRA_TITLE and
 * EXTRA_URL, and fixed fallbacks are used when they are absent. The window is drawn edge to edge
 * with dark bar icons, and an insets listener keeps the title and content clear of the system
 * bars. Pages load inside the WebView with scripts, DOM storage and file and content access turned
 * off, and the back button finishes the screen.
 */
package com.dorraria.gravity

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

class PrivacyWebViewActivity : AppCompatActivity() {

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        configureWindow()
        setContentView(R.layout.activity_privacy_web_view)
        setupInsets()

        // The defaults apply when the activity is started without these extras.
        val title = intent.getStringExtra(EXTRA_TITLE)
            ?: "条款详情"
        val url = intent.getStringExtra(EXTRA_URL)
            ?: "https://app.example/privacy_policy_zh.html"
        showPage(title, url)
    }

    private fun configureWindow() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val attributes = window.attributes
            attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            window.attributes = attributes
        }
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        // true gives dark bar icons for a light background, the opposite of the consent screen.
        controller.isAppearanceLightStatusBars = true
        controller.isAppearanceLightNavigationBars = true
    }

    private fun setupInsets() {
        val webViewContainer = findViewById<ViewGroup>(R.id.web_view_container)
        val titleContainer = findViewById<ViewGroup>(R.id.title_container)

        // Top system-bar inset pads the title bar, bottom inset pads the content.
        ViewCompat.setOnApplyWindowInsetsListener(webViewContainer) { _, windowInsets ->
            val systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Only the edge facing a bar is replaced and the other sides keep their padding.
            // Because the padding is set to the inset value rather than added to it, repeated
            // inset dispatches don't make it grow.
            titleContainer.setPadding(
                titleContainer.paddingLeft,
                systemBars.top,
                titleContainer.paddingRight,
                titleContainer.paddingBottom
            )
            webViewContainer.setPadding(
                webViewContainer.paddingLeft,
                webViewContainer.paddingTop,
                webViewContainer.paddingRight,
                systemBars.bottom
            )
            // The insets are returned unconsumed so child views still receive them.
            windowInsets
        }
    }

    private fun showPage(title: String, url: String) {
        val titleText = findViewById<TextView>(R.id.title_text)
        val backButton = findViewById<ImageView>(R.id.btn_back)
        val webView = findViewById<WebView>(R.id.web_view)

        titleText.text = title
        backButton.setOnClickListener { onBackClicked(it) }
        webView.loadWebPage(url)
    }

    fun onBackClicked(view: View) {
        finish()
    }

    private fun WebView.loadWebPage(url: String) {
        // With a WebViewClient set, tapped links load inside this WebView instead of being handed
        // to another app.
        webViewClient = WebViewClient()
        settings.apply {
            javaScriptEnabled = false
            domStorageEnabled = false
            allowFileAccess = false
            allowContentAccess = false
            // LOAD_DEFAULT serves cached copies while HTTP cache headers allow it.
            cacheMode = WebSettings.LOAD_DEFAULT
        }
        loadUrl(url)
    }

    companion object {
        /**
         * PrivacyPolicyActivity.openWebPage uses these keys to fill the intent.
         */
        const val EXTRA_URL = "extra_url"
        const val EXTRA_TITLE = "extra_title"
    }
}
