/*
 * Tests AttributionSdk against a local AttributionService that records each request body and
 * answers from the clicks a test registers. Each test clears the SDK's statics, points the SDK at
 * the service through a system property, sets ANDROID_ID, and then drives the manager with
 * attribute, track and trackOnce. Listener callbacks are kept as prefixed strings in events, and
 * tests wait on their count. The privacy listener reads the mutable accepted flag at call time, so
 * a test can change consent between calls.
 */
package com.dalnotra.attribution

import android.provider.Settings
import com.dalnotra.attribution.listener.AttributionListener
import com.dalnotra.attribution.util.SpUtil
import msa.OaidService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.AttributionService
import testsupport.await
import testsupport.resetStatics

@RunWith(RobolectricTestRunner::class)
class AttributionSdkTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var service: AttributionService
    private val events = mutableListOf<String>()
    private var accepted = true

    private val listener = object : AttributionListener {
        override fun onAttrSuccess(channel: String) { events += "success:$channel" }
        override fun onAttrFail(reason: String) { events += "fail:$reason" }
        override fun onEventSuccess(event: String) { events += "event:$event" }
        override fun onEventFail(reason: String) { events += "eventFail:$reason" }
        override fun onHuaweiAttrSuccess(channel: String) { events += "hw:$channel" }
        override fun onHuaweiAttrFail(reason: String) { events += "hwFail:$reason" }
    }

    @Before
    fun setUp() {
        // Clears AttributionSdk's static state so that each test's init starts from scratch.
        resetStatics(AttributionSdk::class.java)
        service = AttributionService()
        // Must be set before init() runs in a test, because the SDK is pointed at the service
        // through this property.
        System.setProperty("attribution.baseUrl", service.url())
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "aid1")
    }

    @After
    fun tearDown() = service.close()

    /**
     * The privacy policy lambda returns whatever accepted holds when the SDK calls it, not its
     * value at init.
     */
    private fun init(huawei: Boolean = false): AttributionManger = AttributionSdk.init(app,
        AttributionConfig.Builder().setAppId("app1").setChannel("GENERAL").setUserId("user1")
            .setUseHuaweiAttribute(huawei).setAttributionListener(listener)
            .setPrivacyPolicyListener { accepted }.build())

    /**
     * Waits for at least count callbacks, then returns the whole list, which may already hold
     * more.
     */
    private fun events(count: Int): List<String> {
        await { events.size >= count }
        return events
    }

    @Test
    fun matchingClickAttributesOnceAndDeeplinkAsksAgain() {
        service.addClick("oaid1", "toutiao", false)
        val manager = init()
        manager.attribute(0, "oaid1")
        assertEquals(listOf("success:toutiao"), events(1))
        assertTrue(manager.isAttributeSuccess)
        assertEquals(0, manager.attributeType)
        assertEquals(0, manager.attributeDay2Now)
        // The body of the first attribution request: a type 0 call sends an empty attribute_type.
        val sent = service.requests()[0]
        assertEquals(listOf("oaid1", "app1", "user1", "GENERAL", ""),
            listOf("oaid", "app_id", "user_id", "channel", "attribute_type").map { sent.getString(it) })

        // Once attribution has succeeded, another type 0 call fails with no new request, so the
        // count stays at 1.
        manager.attribute(0, "oaid1")
        assertEquals("fail:归因无效", events(2)[1])
        assertEquals(1, service.requests().size)

        // Type 1 is sent again even after success, tagged "deeplink", and sets attributeType to 1.
        manager.attribute(1, "oaid1")
        assertEquals("success:toutiao", events(3)[2])
        assertEquals("deeplink", service.requests()[1].getString("attribute_type"))
        assertEquals(1, manager.attributeType)
    }

    @Test
    fun noMatchingClickFails() {
        val manager = init()
        manager.attribute(0, "oaid1")
        assertEquals(listOf("fail:后台服务出错"), events(1))
        assertFalse(manager.isAttributeSuccess)
    }

    @Test
    fun unchangedDeviceIdsAreSkippedWithoutARequest() {
        accepted = false
        // With consent off and an empty oaid, the call fails without any request reaching the
        // service.
        init().attribute(0, "")
        assertEquals(listOf("fail:归因无效"), events)
        assertEquals(0, service.requests().size)
    }

    @Test
    fun idsStayEmptyUntilThePrivacyPolicyIsAccepted() {
        accepted = false
        val manager = init()
        manager.attribute(0, "oaid1")
        events(1)
        // Without consent, imei, android_id and mac go out empty.
        assertEquals(listOf("", "", ""), listOf("imei", "android_id", "mac").map { service.requests()[0].getString(it) })

        accepted = true
        manager.attribute(0, "oaid1")
        events(2)
        assertEquals("aid1", service.requests()[1].getString("android_id"))

        // After consent is withdrawn, attribution can still succeed, but the stored androidId
        // reads empty even though "aid1" was sent earlier.
        accepted = false
        service.addClick("oaid1", "toutiao", false)
        manager.attribute(0, "oaid1")
        assertEquals("success:toutiao", events(3)[2])
        assertEquals("", SpUtil.getInstance(app).androidId)
    }

    @Test
    fun eventsGoOnlyAfterSuccessAndTrackOnceSendsOnce() {
        val manager = init()
        // Events tracked before attribution succeeds produce no request at all.
        manager.track("register_callback")
        assertEquals(0, service.requests().size)

        // The click is keyed by the android id "aid1", not the oaid, and attribution still matches
        // it.
        service.addClick("aid1", "kuaishou", false)
        manager.attribute(0, "oaid1")
        events(1)
        // The second trackOnce with the same name sends nothing, so only two event requests follow
        // the attribution request.
        manager.trackOnce("next_day_open_callback")
        manager.trackOnce("next_day_open_callback")
        manager.track("play_callback")
        assertEquals(listOf("success:kuaishou", "event:next_day_open_callback", "event:play_callback"), events(3))
        assertEquals(listOf("attribution", "event", "event"), service.requests().map { it.getString("path") })
    }

    @Test
    fun huaweiAttributionFailsThenMayTryAgainAndSucceeds() {
        // With Huawei attribution on, results arrive through the hw and hwFail callbacks, and a
        // failed try does not stop a later one.
        val manager = init(huawei = true)
        manager.attribute(0, "oaid1")
        await { "hwFail:后台服务出错" in events }
        assertFalse(manager.isHuaweiAttributeSuccess)

        service.addClick("oaid1", "huawei", true)
        manager.attribute(0, "oaid1")
        await { "hw:huawei" in events }
        assertTrue(manager.isHuaweiAttributeSuccess)
        assertEquals(2, service.requests().count { it.getString("path") == "huawei" })
    }

    @Test
    fun attributeWithoutOaidAsksTheMsaService() {
        // The click uses the oaid that OaidService returns, so the success shows that attribute(0)
        // fetched that oaid itself.
        service.addClick(OaidService.getOaid(app, ""), "vivo", false)
        init().attribute(0)
        assertEquals(listOf("success:vivo"), events(1))
    }
}
