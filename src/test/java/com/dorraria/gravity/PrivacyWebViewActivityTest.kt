/*
 * Drives PrivacyWebViewActivity under Robolectric. One test passes a title and a URL as intent
 * extras. It checks that they reach the title view and the WebView's last loaded page, and that
 * the back button finishes the activity. The other test launches with no extras and checks the
 * fallback title and page.
 */
package com.dorraria.gravity

import android.content.Intent
import android.webkit.WebView
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PrivacyWebViewActivityTest {

    /**
     * setup() runs create, start and resume, so the views are inflated and the page load has been
     * issued before any assertion reads them.
     */
    private fun open(intent: Intent) =
        Robolectric.buildActivity(PrivacyWebViewActivity::class.java, intent).setup().get()

    @Test
    fun showsTitleLoadsUrlAndBackFinishes() {
        val intent = Intent(RuntimeEnvironment.getApplication(), PrivacyWebViewActivity::class.java)
            .putExtra(PrivacyWebViewActivity.EXTRA_TITLE, "用户协议")
            .putExtra(PrivacyWebViewActivity.EXTRA_URL, "https://app.example/user_term_cn.html")
        val activity = open(intent)

        assertEquals("用户协议", activity.findViewById<TextView>(R.id.title_text).text.toString())
        // The shadow WebView records the URL given to loadUrl without fetching it, so no network
        // is needed.
        assertEquals("https://app.example/user_term_cn.html", shadowOf(activity.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
        activity.findViewById<android.view.View>(R.id.btn_back).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun usesDefaultsWithoutExtras() {
        val activity = open(Intent(RuntimeEnvironment.getApplication(), PrivacyWebViewActivity::class.java))

        assertEquals("条款详情", activity.findViewById<TextView>(R.id.title_text).text.toString())
        assertEquals("https://app.example/privacy_policy_zh.html", shadowOf(activity.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
    }
}
