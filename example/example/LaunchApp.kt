/*
 * Starts the app under Robolectric the way a launcher does: the manifest's launcher activity, with the
 * stand-in services of stubs/ on 127.0.0.1 (an ad click is waiting for this device), then the user
 * agrees. It prints what the screens show and what reached the services and JS.
 * Run it with the command in README.md.
 */
package example

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dorraria.gravity.R
import com.hyphenate.push.EMPushHelper
import msa.OaidService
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
import unnamed.OPPOReceiverHelper
import unnamed.PushTransformerFactory

/**
 * Robolectric builds the app's manifest, resources and activities inside the JVM, so the screens
 * below are created and clicked without a device.
 */
@RunWith(RobolectricTestRunner::class)
class LaunchApp {
    /**
     * The nested use blocks close both services even when the run fails. The base URLs are set
     * first because both ApiManager classes read them per request: the attribution one when post
     * builds the URL, the tracking one when its executor sends the record.
     */
    @Test
    fun launch() = TrackingService().use { track ->
        AttributionService().use { attribution ->
            System.setProperty("track.baseUrl", track.url())
            System.setProperty("attribution.baseUrl", attribution.url())
            val app = RuntimeEnvironment.getApplication()
            // The click is keyed by the OAID from OaidService, which MsaHelper also stores for the
            // attribution request's oaid field.
            attribution.addClick(OaidService.getOaid(app, ""), "example_channel", false)

            // The non-null assertion fails the run when the manifest declares no launcher
            // activity.
            val consent = start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
            println("== ${consent.javaClass.simpleName} shows: ${texts(consent.window.decorView)}")
            consent.findViewById<View>(R.id.btn_agree).performClick()
            // This is the intent the agree click fired; the run fails here if that click started
            // no activity.
            val main = start(shadowOf(consent).nextStartedActivity)
            // Tracking records and JS log lines arrive from other threads after setup, so the
            // printout waits for two records and one ReactNativeJS line.
            await { track.records().size >= 2 && ShadowLog.getLogsForTag("ReactNativeJS").isNotEmpty() }
            println("== ${main.javaClass.simpleName} shows: ${texts(main.window.decorView)}")
            println("== push set up with: ${EMPushHelper.getInstance().config?.context}, transformers on " +
                "${PushTransformerFactory.getRegistered()}, OPPO helper initialised: ${OPPOReceiverHelper.isInitialized()}")
            println("== tracking service received:")
            track.records().forEach { println(it) }
            println("== attribution service received:")
            attribution.requests().forEach { println(it) }
            println("== JS received:")
            ShadowLog.getLogsForTag("ReactNativeJS").forEach { println(it.msg) }
        }
    }

    /**
     * setup runs create, start and resume before get returns the activity; the intent's component
     * must be explicit.
     */
    @Suppress("UNCHECKED_CAST")
    private fun start(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()

    /**
     * Collects text depth-first in child order, counting Buttons as TextViews: a TextView "Hi"
     * then a Button "OK" give [Hi, OK].
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
