/*
 * Drives the app's start path under Robolectric, from the consent screen in PrivacyPolicyActivity
 * to MainActivity, with local tracking and attribution services recording what the SDKs send.
 * setUp clears the statics of the SDKs and of MainApplication, then points both SDKs at the
 * services through system properties. Consent is the "privacy_accepted" flag in app_preferences.
 * accept() writes it directly, and the consent screen's agree button sets it. Tests check SDK
 * start, the ids stored in those preferences, the consent links, push setup, boot handling, events
 * reaching JS (read from the ReactNativeJS log tag) and AttributionModule's answers.
 */
package com.dorraria.gravity

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import com.dalnotra.attribution.AttributionSdk
import com.dorraria.gravity.react.AttributionModule
import com.hyphenate.push.EMPushHelper
import com.lorvevia.track.TrackActivityLifecycleCallbacks
import com.lorvevia.track.TrackSdk
import com.zx.sdk.api.ZXManager
import java.util.Locale
import msa.OaidService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import standin.AttributionService
import standin.TrackingService
import testsupport.await
import testsupport.promised
import testsupport.resetStatics
import unnamed.Logger

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val app = RuntimeEnvironment.getApplication() as MainApplication
    private val prefs = app.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)
    private lateinit var track: TrackingService
    private lateinit var attribution: AttributionService

    @Before
    fun setUp() {
        // Clears the singletons of every SDK and of the application class so state does not carry
        // over between tests.
        resetStatics(TrackSdk::class.java, TrackActivityLifecycleCallbacks::class.java,
            AttributionSdk::class.java, MainApplication::class.java, ZXManager::class.java, EMPushHelper::class.java)
        track = TrackingService()
        attribution = AttributionService()
        System.setProperty("track.baseUrl", track.url())
        System.setProperty("attribution.baseUrl", attribution.url())
    }

    @After
    fun tearDown() {
        track.close()
        attribution.close()
    }

    /**
     * Builds the consent activity through setup(). An optional data Uri lets a test check that a
     * deep link is passed on.
     */
    private fun consent(data: Uri? = null) = Robolectric.buildActivity(PrivacyPolicyActivity::class.java,
        Intent(app, PrivacyPolicyActivity::class.java).setData(data)).setup().get()

    private fun main(intent: Intent = Intent(app, MainActivity::class.java)) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    /**
     * commit() writes synchronously, so an activity built right after sees the flag.
     */
    private fun accept() = prefs.edit().putBoolean("privacy_accepted", true).commit()

    /**
     * JS events are observed only through what the app logs under the ReactNativeJS tag.
     */
    private fun jsEvents() = ShadowLog.getLogsForTag("ReactNativeJS").map { it.msg }

    /**
     * Sorted by position in the text, so the terms link comes before the policy link, as the
     * locale test expects.
     */
    private fun TextView.links() = (text as Spanned).let { text ->
        text.getSpans(0, text.length, ClickableSpan::class.java).sortedBy { text.getSpanStart(it) }
    }

    @Test
    fun firstStartShowsTheConsentTextAndStartsNoSdk() {
        val text = consent().findViewById<TextView>(R.id.privacy_text)
        assertEquals(app.getString(R.string.privacy_prompt), text.text.toString())
        assertEquals(2, text.links().size)
        // Before consent, no attribution manager exists and no oaid is stored.
        assertNull(AttributionSdk.getAttributionManger())
        assertFalse(prefs.contains("oaid"))
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun agreeInitialisesTheSdksAndOpensMainActivityWithTheLink() {
        // The widget deep link given to the consent screen must reach MainActivity unchanged once
        // the user agrees.
        val activity = consent(Uri.parse("gravity://widget/vocabulary?cardId=1"))
        activity.findViewById<TextView>(R.id.btn_agree).performClick()

        assertTrue(prefs.getBoolean("privacy_accepted", false))
        val oaid = prefs.getString("oaid", null)
        // Agreeing starts both SDKs. The first tracking record carries p3 "10101" and the stored
        // device_id, and attribution sends the stored oaid.
        await { track.records().isNotEmpty() && attribution.requests().isNotEmpty() }
        assertEquals(listOf("10101", prefs.getString("device_id", null)),
            listOf(track.records()[0].getString("p3"), track.records()[0].getString("device_id")))
        assertEquals(oaid, attribution.requests()[0].getString("oaid"))
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertEquals("gravity://widget/vocabulary?cardId=1", next.dataString)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backIsIgnoredAndDeclineFinishes() {
        val activity = consent()
        // Back is swallowed on the consent screen; only decline finishes it.
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        activity.findViewById<TextView>(R.id.tv_decline).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun acceptedStartGoesStraightOn() {
        accept()
        // With consent already stored, the screen forwards to MainActivity and finishes without
        // waiting for a tap.
        val activity = consent()
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun linksOpenTheTermsAndPolicyPagesByLocale() {
        // The default locale is JVM-wide, so it is restored in finally to keep it from leaking
        // into later tests.
        val saved = Locale.getDefault()
        try {
            for ((locale, terms, policy) in listOf(Triple(Locale.CHINA, "user_term_cn", "privacy_policy_zh"),
                Triple(Locale.US, "user_term_en", "privacy_policy_en"))) {
                Locale.setDefault(locale)
                val activity = consent()
                val view = activity.findViewById<TextView>(R.id.privacy_text)
                val pages = view.links().map { link ->
                    link.onClick(view)
                    shadowOf(activity).nextStartedActivity.let {
                        it.getStringExtra(PrivacyWebViewActivity.EXTRA_TITLE) to it.getStringExtra(PrivacyWebViewActivity.EXTRA_URL)
                    }
                }
                // The link titles are the same in both locales; only the page file names change
                // with the locale.
                assertEquals(listOf("用户协议" to "https://app.example/$terms.html",
                    "隐私政策" to "https://app.example/$policy.html"), pages)
            }
        } finally {
            Locale.setDefault(saved)
        }
    }

    @Test
    fun mainActivityWithConsentSetsUpPushAndTheActivationFlag() {
        accept()
        // MainActivity consumes this flag, turning it false, and sets main_app_activated. The push
        // config holds the activity as its context.
        prefs.edit().putBoolean("should_init_third_party_sdks", true).commit()
        val activity = main().get()
        assertSame(activity, EMPushHelper.getInstance().config.context)
        assertTrue(prefs.getBoolean("main_app_activated", false))
        assertFalse(prefs.getBoolean("should_init_third_party_sdks", true))
        assertEquals("sickle", (activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as TextView).text)
    }

    @Test
    fun notificationDataReachesJsOnColdStartAndOnNewIntent() {
        // A cold start with notification_data reaches JS asynchronously, hence the await.
        val controller = main(Intent(app, MainActivity::class.java).putExtra("notification_data", "cold"))
        await { jsEvents().any { it.startsWith("NotificationEvent") && "cold" in it } }
        controller.newIntent(Intent(app, MainActivity::class.java).putExtra("notification_data", "warm"))
        // A warm intent's data is checked without waiting, so it must already be logged when
        // newIntent returns.
        assertTrue(jsEvents().any { it.startsWith("NotificationEvent") && "warm" in it })
    }

    @Test
    fun attributionSuccessSavesTheChannelAndTellsJsAndTracking() {
        accept()
        // The click is keyed by the oaid OaidService returns, so attribution matches once the app
        // starts tracking and ZX initialisation.
        attribution.addClick(OaidService.getOaid(app, ""), "toutiao", false)
        main()
        app.preInitTrackSdk()
        app.initZxOpenId()
        await { jsEvents().any { it.startsWith("onAttributionSuccess") && "toutiao" in it } }
        assertEquals("toutiao", prefs.getString("attribution_channel", null))
        // On success, the tracking record with p3 "10202" carries the attribution channel in its
        // oaid field.
        await { track.records().any { it.optString("p3") == "10202" && it.optString("oaid") == "toutiao" } }
    }

    @Test
    fun bootReceiverNeedsConsentAndActivation() {
        // A boot broadcast sets up push only when both consent and main_app_activated are stored;
        // before that, config stays null.
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
        MainActivity.BootReceiver().onReceive(app, boot)
        accept()
        MainActivity.BootReceiver().onReceive(app, boot)
        assertNull(EMPushHelper.getInstance().config)
        prefs.edit().putBoolean("main_app_activated", true).commit()
        MainActivity.BootReceiver().onReceive(app, boot)
        assertSame(app, EMPushHelper.getInstance().config.context)
        val push = Intent("com.hyphenate.notification.intent.RECEIVE_MESSAGE").setPackage(app.packageName)
        // Each broadcast action must resolve to exactly one receiver in the app's package, or
        // single() throws.
        assertEquals(MyEMNotificationIntentReceiver::class.java.name,
            app.packageManager.queryBroadcastReceivers(push, 0).single().activityInfo.name)
        assertEquals(MainActivity.BootReceiver::class.java.name,
            app.packageManager.queryBroadcastReceivers(Intent(boot).setPackage(app.packageName), 0).single().activityInfo.name)
    }

    @Test
    fun attributionModuleAnswersAndReattributes() {
        accept()
        app.initZxOpenId()
        main()
        // The module comes from the live React context, so main() must have set React up first.
        val module = app.reactHost.currentReactContext!!.getNativeModule("AttributionModule") as AttributionModule
        assertEquals(prefs.getString("oaid", null), promised(module::getOaid))
        // Repeated getDeviceId calls return the same value as the stored device_id.
        assertEquals(listOf(prefs.getString("device_id", null), promised(module::getDeviceId)), listOf(promised(module::getDeviceId), promised(module::getDeviceId)))
        assertEquals("GENERAL", promised(module::getChannel))
        prefs.edit().putString("attribution_channel", "vivo").commit()
        assertEquals("vivo", promised(module::getAttributionChannel))
        assertTrue("getZXOpenID start" in promised(module::exportLogs).toString())

        // Counts onAttrFail lines in the exported log. No click is registered, so the start
        // attempt and each reattribute call add one failure.
        fun failures() = Logger.export().count { "onAttrFail" in it }
        await { failures() == 1 }
        module.reAttributeForHomeFromDeeplink()
        await { failures() == 2 }
        module.reAttributeForHome()
        await { failures() == 3 }
        // Home reattribution sends a plain request, the deeplink one sends "deeplink", and the
        // start attempt comes first.
        assertEquals(listOf("", "deeplink", ""),
            attribution.requests().filter { it.getString("path") == "attribution" }.map { it.getString("attribute_type") })
    }
}
