/*
 * Shows a consent screen and decides whether the user may continue to MainActivity. If the
 * "privacy_accepted" flag in the "app_preferences" store is already true, onCreate forwards
 * straight to MainActivity, passing along the launch intent's extras, action and data. Otherwise
 * it shows prompt text in which the terms and policy names become blue tappable spans, and each
 * span opens PrivacyWebViewActivity with a URL that depends on the locale. Agreeing stores the
 * flags, runs four MainApplication setup calls and then opens the main screen; declining closes
 * the task. sharedPrefs is assigned in onCreate before any method that reads it can run.
 */
package com.dorraria.gravity

import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import java.util.Locale
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat

class PrivacyPolicyActivity : AppCompatActivity() {

    lateinit var sharedPrefs: SharedPreferences
    lateinit var btnAgree: Button

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        configureWindow()
        setContentView(R.layout.activity_privacy_policy)
        sharedPrefs = getSharedPreferences("app_preferences", MODE_PRIVATE)

        // The early return skips bindAgreeButton, so btnAgree stays unset for users who already
        // accepted; nothing that runs after the return touches it.
        if (isPrivacyAccepted()) {
            openMainActivity()
            return
        }

        bindAgreeButton()
        setupPrivacyText()
    }

    /**
     * super is not called, so the system back action never finishes this screen.
     */
    override fun onBackPressed() {
        // Back is ignored; the user has to accept or decline.
    }

    /**
     * Draws content edge to edge, behind transparent bars and short-edge display cutouts. Setting
     * both light-appearance flags to false gives light bar icons.
     */
    private fun configureWindow() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        // This property only exists from API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // The attributes object is modified and then assigned back, because changes to it take
            // effect only when it is set on the window.
            val attributes = window.attributes
            attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            window.attributes = attributes
        }
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.isAppearanceLightStatusBars = false
        controller.isAppearanceLightNavigationBars = false
    }

    private fun isPrivacyAccepted(): Boolean {
        return sharedPrefs.getBoolean("privacy_accepted", false)
    }

    /**
     * This must run before setupPrivacyText, which attaches a listener to btnAgree; reading the
     * lateinit field unset would throw.
     */
    private fun bindAgreeButton() {
        btnAgree = findViewById(R.id.btn_agree)
    }

    private fun setupPrivacyText() {
        val declineView = findViewById<TextView>(R.id.tv_decline)
        val privacyTextView = findViewById<TextView>(R.id.privacy_text)
        val fullText = getString(R.string.privacy_prompt)
        val termsName = getString(R.string.terms_name)
        val policyName = getString(R.string.policy_name)

        val spannable = SpannableString(fullText)
        // indexOf matches the first occurrence, or returns -1 if there is none. For example, with
        // "Read Terms and Policy" and "Terms", start is 5 and end is 10.
        val termsStart = fullText.indexOf(termsName)
        val termsEnd = termsStart + termsName.length
        val policyStart = fullText.indexOf(policyName)
        val policyEnd = policyStart + policyName.length

        // If either name is missing from the prompt, neither link is added and the text is shown
        // plain.
        if (termsStart >= 0 && policyStart >= 0 && termsEnd <= fullText.length && policyEnd <= fullText.length) {
            spannable.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    openWebPage(getString(R.string.user_terms_title), getUserTermsUrl())
                }
            }, termsStart, termsEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            // The colour literal is a Long, so toInt() is needed to get an opaque ARGB Int.
            spannable.setSpan(ForegroundColorSpan(0xFF4A90E2.toInt()), termsStart, termsEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            spannable.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    openWebPage(getString(R.string.privacy_policy_title), getPrivacyPolicyUrl())
                }
            }, policyStart, policyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            spannable.setSpan(ForegroundColorSpan(0xFF4A90E2.toInt()), policyStart, policyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        privacyTextView.text = spannable
        // Without LinkMovementMethod the ClickableSpans get no taps. A transparent highlight hides
        // the tap background.
        privacyTextView.movementMethod = LinkMovementMethod.getInstance()
        privacyTextView.highlightColor = Color.TRANSPARENT
        btnAgree.setOnClickListener { onAgreeClicked(it) }
        declineView.setOnClickListener { onDeclineClicked(it) }
    }

    /**
     * The acceptance flag is written before the MainApplication calls and the navigation. apply()
     * updates memory at once and writes to disk asynchronously.
     */
    fun onAgreeClicked(view: View) {
        setPrivacyAccepted(true)
        val editor = sharedPrefs.edit()
        editor.putBoolean("should_init_third_party_sdks", true)
        editor.apply()
        (application as MainApplication).preInitTrackSdk()
        (application as MainApplication).initNativeLibs()
        (application as MainApplication).allowThirdPartySdks()
        (application as MainApplication).initZxOpenId()
        openMainActivity()
    }

    fun onDeclineClicked(view: View) {
        // Finishes this activity and any below it in the task that share its affinity.
        finishAffinity()
    }

    private fun setPrivacyAccepted(accepted: Boolean) {
        sharedPrefs.edit()
            .putBoolean("privacy_accepted", accepted)
            .apply()
    }

    private fun openMainActivity() {
        // Carrying over extras, action and data means whatever launched this screen still reaches
        // MainActivity. CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity instead of
        // stacking a new one, and finish() removes this screen from the back stack.
        val mainActivityIntent = Intent(this, MainActivity::class.java)
        intent.extras?.let(mainActivityIntent::putExtras)
        intent.action?.let(mainActivityIntent::setAction)
        intent.data?.let(mainActivityIntent::setData)
        mainActivityIntent.addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK
                or Intent.FLAG_ACTIVITY_SINGLE_TOP
                or Intent.FLAG_ACTIVITY_CLEAR_TOP
        )

        startActivity(mainActivityIntent)
        finish()
    }

    private fun openWebPage(title: String, url: String) {
        val intent = Intent(this, PrivacyWebViewActivity::class.java)
        intent.putExtra(PrivacyWebViewActivity.EXTRA_TITLE, title)
        intent.putExtra(PrivacyWebViewActivity.EXTRA_URL, url)
        startActivity(intent)
    }

    private fun getPrivacyPolicyUrl(): String {
        return if (isChineseLocale()) {
            "https://app.example/privacy_policy_zh.html"
        } else {
            "https://app.example/privacy_policy_en.html"
        }
    }

    private fun getUserTermsUrl(): String {
        return if (isChineseLocale()) {
            "https://app.example/user_term_cn.html"
        } else {
            "https://app.example/user_term_en.html"
        }
    }

    /**
     * Either condition is enough: zh_TW gives true through the language, and en_CN gives true
     * through the country.
     */
    private fun isChineseLocale(): Boolean {
        val locale = Locale.getDefault()
        return locale.language == "zh" || locale.country == "CN"
    }
}
