/*
 * Boots MainApplication and MainActivity under Robolectric so the React host creates the app's
 * native modules, then calls those modules as JS would. It checks what reaches Android, the
 * network and the promises. setUp clears TrackSdk's static fields, builds the activity and idles
 * the main looper, which runs the host start that the activity's delegate posted. module() then
 * finds each module by name in the resulting React context. Local HTTP servers stand behind the
 * tracking and download tests, and shadow notification, package and activity state shows the
 * effects.
 */
package com.dorraria.gravity.react

import android.Manifest
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.os.Looper
import com.dorraria.gravity.MainActivity
import com.dorraria.gravity.MainApplication
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.lorvevia.track.TrackConfig
import com.lorvevia.track.TrackSdk
import debugtool.DebugToolWindow
import java.io.File
import java.nio.file.Files
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StaticHost
import standin.TrackingService
import testsupport.await
import testsupport.promised
import testsupport.resetStatics

@RunWith(RobolectricTestRunner::class)
class NativeModulesTest {
    /**
     * The Robolectric application is the app's own MainApplication, so its reactHost is the one
     * the activity starts.
     */
    private val app = RuntimeEnvironment.getApplication() as MainApplication
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    private lateinit var activity: MainActivity

    @Suppress("UNCHECKED_CAST")
    private fun <T> module(name: String) = app.reactHost.currentReactContext!!.getNativeModule(name) as T

    @Before
    fun setUp() {
        // TrackSdk keeps its state in static fields; clearing them lets each test begin as a fresh
        // process would.
        resetStatics(TrackSdk::class.java)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Runs the queued host start, which builds the React context and registers every package's
        // native modules.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun trackModuleSendsEventsAndTheAdContentAndPayRecords() = TrackingService().use { service ->
        System.setProperty("track.baseUrl", service.url())
        // Both preInit and init are needed before anything is sent, and init itself sends the
        // launch record that comes first in the list checked below.
        TrackSdk.preInit(app, "app1", "GENERAL")
        TrackSdk.init(app, TrackConfig.Builder().build())
        val module = module<NativeTrackModule>("NativeTrackModule")
        val extra = Arguments.makeNativeMap(mapOf("k" to "v"))
        // A map with a name but no page yields no record: the record after the launch is the one
        // with page home.
        module.track(Arguments.makeNativeMap(mapOf("name" to "open")))
        // The nested extra map arrives JSON-encoded in the record's extra field, and its number
        // keeps its decimal form, 3.0.
        module.track(Arguments.makeNativeMap(mapOf("page" to "home", "name" to "open", "l1" to "a", "extra" to mapOf("n" to 3.0))))
        // The impressions count 2.9 arrives as p7 "2", so the double is cut to a whole number, not
        // rounded, while the price 1.5 goes through unchanged as p8.
        module.trackAdDisplay("splash", "ch", "video", "aid", 2.9, 1.5, extra)
        module.trackAdClick("splash", "ch", "video", "aid", 1.0, 1.5, extra)
        module.trackContentEvent("home", "c1", "c2", 30.0, "word", extra)
        module.trackPayEvent("shop", "c1", "c2", "vip", 1.0, 9.9, extra)
        // Records are posted from a background sender, so the test waits for all six instead of
        // reading the list at once.
        await { service.records().size >= 6 }
        val records = service.records()
        // p3 carries the code each call produces, or for the custom event its name, in the order
        // the calls were made.
        assertEquals(listOf("10101", "open", "50302", "50303", "50203", "50403"), records.map { it.getString("p3") })
        assertEquals(listOf("home", "a", "3.0"), records[1].let {
            listOf(it.getString("p2"), it.getString("p4"), JSONObject(it.getString("extra")).getString("n"))
        })
        assertEquals(listOf("2", "1.5"), listOf(records[2].getString("p7"), records[2].getString("p8")))
        // The bridge passes JS numbers as double; it has no long argument.
        assertTrue(NativeTrackModule::class.java.methods.filter { it.isAnnotationPresent(ReactMethod::class.java) }
            .none { Long::class.javaPrimitiveType in it.parameterTypes })
    }

    @Test
    fun downloadAndInstallSavesTheApkAndStartsTheInstaller() {
        val root = Files.createTempDirectory("host").toFile()
        // A 5000-byte file is served from a temp folder; the saved copy's length is compared with
        // it below.
        File(root, "app.apk").writeBytes(ByteArray(5000) { 1 })
        StaticHost(root).use { host ->
            val module = module<ApkInAppUpdateModule>("ApkInAppUpdateModule")
            // A blank URL is refused without a request or notification: the host later lists only
            // /app.apk, and single() finds exactly one notification after the next call.
            module.downloadAndInstall(" ", null)
            module.downloadAndInstall(host.url() + "app.apk", null)
            // Runs just one queued main-looper task; the in-progress notification has to be posted
            // by then.
            shadowOf(Looper.getMainLooper()).runOneTask()
            assertEquals("Downloading app update…", shadowOf(notifications.allNotifications.single()).contentTitle)

            // The installer is started from the activity once the file is saved; peeking leaves
            // the intent queued for the next line to take.
            await { shadowOf(activity).peekNextStartedActivity() != null }
            val install = shadowOf(activity).nextStartedActivity
            assertEquals("application/vnd.android.package-archive", install.type)
            // The APK is shared through a FileProvider content URI under apk_updates, which
            // matches the saved file checked below.
            assertEquals("content://com.dorraria.gravity.fileprovider/apk_updates/gusto_app_update.apk", install.dataString)
            // The progress notification is gone once the installer has started.
            assertEquals(0, notifications.size())
            assertEquals(5000L, File(app.externalCacheDir, "apk_updates/gusto_app_update.apk").length())
            assertEquals(listOf("/app.apk"), host.requested())

            // A missing file shows up only as a failure notification, so the test waits for that
            // title.
            module.downloadAndInstall(host.url() + "missing.apk", null)
            await { notifications.allNotifications.any { shadowOf(it).contentTitle == "App update download failed" } }
        }
    }

    @Test
    fun foldableStateFollowsTheHinge() {
        val module = module<FoldableStateModule>("FoldableStateModule")
        // Reads the isFoldable entry of the map the promise is resolved with.
        fun foldable() = (promised(module::getFoldableState) as ReadableMap).toHashMap()["isFoldable"]
        assertEquals(false, foldable())
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_SENSOR_HINGE_ANGLE, true)
        // This answer is not asserted: only after the main looper has run does the next call
        // report the hinge feature as foldable.
        foldable()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(true, foldable())
    }

    @Test
    fun setupHyphenateAsksForNotificationsOnlyWhenTheyAreOff() {
        val module = module<GTNotificationManager>("GTNotificationManager")
        // Notifications start enabled here, so this call requests no permission.
        module.setupHyphenate("a", "b")
        assertNull(shadowOf(activity).lastRequestedPermission)
        // With notifications off, the same call asks the activity for POST_NOTIFICATIONS.
        notifications.setNotificationsEnabled(false)
        module.setupHyphenate("a", "b")
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission.requestedPermissions)
    }

    @Test
    fun debuggingToolProcessInfoAndTraceModule() {
        val tool = module<DebuggingTool>("DebuggingTool")
        // Visibility is reported as true right after the show call, but the window itself is
        // showing only after the main looper runs.
        tool.showsDebuggingTool()
        assertEquals(true, promised(tool::isDebuggingToolVisible))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(DebugToolWindow.getInstance().isShowing)
        tool.hidesDebuggingTool()
        assertEquals(false, promised(tool::isDebuggingToolVisible))
        // On Android isiOSAppOnMac resolves false.
        assertEquals(false, promised(module<ProcessInfo>("ProcessInfo")::isiOSAppOnMac))
        // NativeTraceModule is only checked to be registered under its name.
        assertNotNull(module<Any>("NativeTraceModule"))
    }
}
