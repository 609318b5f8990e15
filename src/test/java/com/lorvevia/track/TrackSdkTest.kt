/*
 * Checks the tracking library end to end: TrackSdk calls become JSON records posted to a local
 * TrackingService, and each test reads them back in arrival order and compares fields such as p1,
 * p2 and p3. setUp clears the static state of TrackSdk and its activity lifecycle callbacks so
 * each test starts like a new process. It also points the library at the service through the
 * track.baseUrl property, and tearDown closes the service. init() runs preInit and then init,
 * which sends a launch record, so most tests drop that first record before checking their own.
 */
package com.lorvevia.track

import com.dorraria.gravity.PrivacyWebViewActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.TrackingService
import testsupport.await
import testsupport.resetStatics

@RunWith(RobolectricTestRunner::class)
class TrackSdkTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var service: TrackingService

    @Before
    fun setUp() {
        // The lifecycle callbacks are reset too, because several tests launch activities that they
        // observe.
        resetStatics(TrackSdk::class.java, TrackActivityLifecycleCallbacks::class.java)
        service = TrackingService()
        System.setProperty("track.baseUrl", service.url())
    }

    @After
    fun tearDown() = service.close()

    private fun init() {
        TrackSdk.preInit(app, "app1", "GENERAL")
        // The fixed device id dev1 lets the launch record's device_id be asserted.
        TrackSdk.init(app, TrackConfig.Builder().setDeviceId("dev1").build())
    }

    /** The records once [count] have arrived; a later marker record proves nothing else was sent. */
    private fun records(count: Int): List<JSONObject> {
        await { service.records().size >= count }
        return service.records()
    }

    /**
     * optString gives an empty string for a missing key, so an absent field compares as "" instead
     * of throwing.
     */
    private fun JSONObject.fields(vararg keys: String) = keys.map { optString(it) }

    @Test
    fun launchRecordGoesOnceAndMarksTheFirstLaunch() {
        init()
        // The second init sends nothing more: the record right after the launch is already the
        // exit record.
        init()
        TrackSdk.initTrack()
        TrackSdk.appExit()
        val (launch, exit) = records(2)
        // user_type is 1 on this first launch and 0 after the simulated restart below.
        assertEquals(listOf("_s1", "101", "10101", "1", "app1", "GENERAL", "dev1"),
            launch.fields("p1", "p2", "p3", "user_type", "app_id", "channel", "device_id"))
        assertEquals("10104", exit.getString("p3"))

        // Clearing only TrackSdk's statics imitates a restart, while what the library stored
        // outside them remains, so the new launch record carries user_type 0.
        resetStatics(TrackSdk::class.java) // the next launch
        init()
        // The third record is the new launch.
        assertEquals(listOf("10101", "0"), records(3)[2].fields("p3", "user_type"))
    }

    @Test
    fun callsBeforeInitAreDropped() {
        // Calls before init are dropped, even after preInit alone. Only launch and exit arrive,
        // and the exact count of two confirms nothing else followed.
        TrackSdk.onEvent("home", "open")
        TrackSdk.setUserId("u1")
        TrackSdk.preInit(app, "app1", "GENERAL")
        // preInit alone is not enough, so this ad click is dropped as well.
        TrackSdk.onAdClick("p", "c", "t", "tag", 1, 1.0, null)
        init()
        TrackSdk.appExit()
        assertEquals(listOf("10101", "10104"), records(2).map { it.getString("p3") })
        assertEquals(2, service.records().size)
    }

    @Test
    fun eventOverloadsSendTheirFieldsAndExtraAsJson() {
        init()
        // Each overload fills more of p4 to p7 and c_tag; the last one also passes an extra map,
        // which arrives JSON-encoded.
        TrackSdk.onEvent("home", "a")
        TrackSdk.onEvent("home", "b", "l1")
        TrackSdk.onEvent("home", "c", "l1", "l2")
        TrackSdk.onEvent("home", "d", "l1", "l2", "l3")
        TrackSdk.onEvent("home", "e", "l1", "l2", "l3", "item", "tag")
        TrackSdk.onEvent("home", "f", "l1", "l2", "l3", "item", "7", mapOf("word" to "gravity"))
        // The launch plus six events make seven records; the launch is dropped.
        val events = records(7).drop(1)
        assertEquals(listOf("a", "b", "c", "d", "e", "f"), events.map { it.getString("p3") })
        // p1 is _c1 for custom events, against _s1 for launch, device and exit records and _p1 for
        // page, ad, content and pay records.
        assertEquals(listOf("_c1", "home", "l1", "l2", "l3", "item", "7"),
            events[5].fields("p1", "p2", "p4", "p5", "p6", "p7", "c_tag"))
        assertEquals("gravity", JSONObject(events[5].getString("extra")).getString("word"))
        // Without an extra map the record carries no extra, or an empty one, so optString yields
        // "".
        assertEquals("", events[4].optString("extra"))
    }

    @Test
    fun deviceIdsWaitForTheFirstShownActivityAndGoOnce() {
        // The supplier id given before init is held back: no device record comes between init and
        // the first exit.
        TrackSdk.setSupplierId("oaid1", null, null)
        init()
        TrackSdk.appExit()
        assertEquals(listOf("10101", "10104"), records(2).map { it.getString("p3") })

        // Two activities are shown, yet only one device record arrives before the second exit, so
        // it is sent once.
        Robolectric.buildActivity(PrivacyWebViewActivity::class.java).setup()
        Robolectric.buildActivity(PrivacyWebViewActivity::class.java).setup()
        TrackSdk.appExit()
        val (device, exit) = records(4).drop(2)
        assertEquals(listOf("_s1", "103", "10305", "oaid1"), device.fields("p1", "p2", "p3", "oaid"))
        assertEquals("10104", exit.getString("p3"))
    }

    @Test
    fun userIdAndAttributeChannelRecords() {
        init()
        TrackSdk.setUserId("u1")
        // The channel value travels in the oaid field of a 102 record, as asserted below.
        TrackSdk.setAttributeChannel("huawei")
        val (user, channel) = records(3).drop(1)
        assertEquals(listOf("103", "10301", "u1"), user.fields("p2", "p3", "uid"))
        assertEquals(listOf("102", "10202", "huawei"), channel.fields("p2", "p3", "oaid"))
    }

    @Test
    fun adContentAndPayRecordsSendNumbersAsText() {
        init()
        val extra = mapOf("k" to "v")
        // Whole-number arguments come out as text in p7 and doubles keep their decimal, so 3.0
        // stays "3.0"; the content event passes no double, which leaves p8 empty.
        TrackSdk.onAdDisplay("splash", "ch", "video", "tag", 5, 2.5, extra)
        TrackSdk.onAdClick("splash", "ch", "video", "tag", 1, 3.0, extra)
        TrackSdk.onContentEvent("home", "c1", "c2", 30, "tag", extra)
        TrackSdk.onPayEvent("shop", "c1", "c2", "tag", 2, 9.9, extra)
        val keys = arrayOf("p1", "p2", "p3", "p4", "p7", "p8")
        val sent = records(5).drop(1).map { it.fields(*keys) }
        assertEquals(listOf(
            listOf("_p1", "503", "50302", "splash", "5", "2.5"),
            listOf("_p1", "503", "50303", "splash", "1", "3.0"),
            listOf("_p1", "502", "50203", "home", "30", ""),
            listOf("_p1", "504", "50403", "shop", "2", "9.9"),
        ), sent)
    }

    @Test
    fun pageRecordWhenAnActivityLeavesTheScreen() {
        init()
        // Pausing and stopping the activity produces the page record; last() picks it out by its
        // _p1 marker among the launch and page records.
        Robolectric.buildActivity(PrivacyWebViewActivity::class.java).setup().pause().stop()
        val page = records(2).last { it.getString("p1") == "_p1" }
        // cp carries the activity's simple class name.
        assertEquals(listOf("501", "50101", "PrivacyWebViewActivity"), page.fields("p2", "p3", "cp"))
        assertFalse(page.getString("session_id").isEmpty())
        // interval has to parse as a long; a non-numeric value throws and fails the test.
        page.getString("interval").toLong()
    }

    @Test
    fun managerDropsRecordsOutsideItsFilters() {
        // Built directly, the manager sends whatever passes its filters, even though TrackSdk was
        // never initialised.
        val manager = TrackManger(app, "app1", "GENERAL", TrackConfig.Builder().build())
        // None of the next ten calls reaches the service. Each has a p1 wrong for its kind, a p2
        // that does not match p3, or an empty name or p2. The one exception is the 501/50101 page
        // call, whose pair is the accepted one but whose last argument is null.
        manager.lifeCycleTrack("_c1", "101", "10101")
        manager.lifeCycleTrack("_s1", "102", "10101")
        manager.pageCycleTrack("_p1", "502", "50101", null)
        manager.pageCycleTrack("_p1", "501", "50101", null)
        manager.eventCycleTrack("_p1", "home", "open", null, null, null, null, null, null)
        manager.eventCycleTrack("_c1", "home", "", null, null, null, null, null, null)
        manager.specialCycleTrack("_c1", "503", "50302", null, null, null, null, null, null, null)
        manager.specialCycleTrack("_p1", "", "50302", null, null, null, null, null, null, null)
        manager.deviceCycleTrack("_s1", "101", "10301", null, null, null, "u")
        manager.deviceCycleTrack("_s1", "103", "10101", null, null, null, "u")
        manager.lifeCycleTrack("_s1", "101", "10104")
        // The exit record is the only one of the eleven calls that arrives, which shows the
        // filters held.
        assertEquals("10104", records(1)[0].getString("p3"))
        assertEquals(1, service.records().size)
    }
}
