/*
 * Forwards analytics events from React Native JavaScript to TrackSdk. Each bridge method reads its
 * arguments, converts JS number counts and durations from Double to Long, and turns the extra
 * ReadableMap into a String-to-String map with toString on each value. Every body runs inside
 * runCatching, so a missing field or an SDK exception is dropped and JavaScript gets no error
 * back.
 */
package com.dorraria.gravity.react

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.lorvevia.track.TrackSdk

class NativeTrackModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    /**
     * JavaScript looks up the module by this exact string.
     */
    override fun getName(): String = "NativeTrackModule"

    @ReactMethod
    fun track(map: ReadableMap) {
        runCatching {
            // page and name are required; a null reaches the throw, runCatching swallows it, and
            // the event is skipped without any report.
            val page = map.getString("page") ?: throw IllegalArgumentException("page is required")
            val name = map.getString("name") ?: throw IllegalArgumentException("name is required")
            val l1 = map.getString("l1")
            val l2 = map.getString("l2")
            val l3 = map.getString("l3")
            val item = map.getString("item")
            val number = map.getString("number")
            val extraMap = map.getMap("extra")
            // extra is optional and stays null when absent; JS numbers arrive as Double, so 3 is
            // sent as "3.0".
            val extra = extraMap?.toHashMap()?.mapValues { it.value.toString() }

            TrackSdk.onEvent(page, name, l1, l2, l3, item, number, extra)
        }
    }

    @ReactMethod
    fun trackAdDisplay(adPosition: String, adChannel: String, adType: String, aid: String, count: Double, ecpm: Double, extraMap: ReadableMap) {
        runCatching {
            // toLong truncates toward zero, so 2.9 becomes 2.
            val countValue = count.toLong()
            val map = extraMap.toHashMap().mapValues { it.value.toString() }
            TrackSdk.onAdDisplay(adPosition, adChannel, adType, aid, countValue, ecpm, map)
        }
    }

    @ReactMethod
    fun trackAdClick(adPosition: String, adChannel: String, adType: String, aid: String, count: Double, ecpm: Double, extraMap: ReadableMap) {
        runCatching {
            val countValue = count.toLong()
            val map = extraMap.toHashMap().mapValues { it.value.toString() }
            TrackSdk.onAdClick(adPosition, adChannel, adType, aid, countValue, ecpm, map)
        }
    }

    @ReactMethod
    fun trackContentEvent(source: String, firstCategory: String, secondCategory: String, useTime: Double, content: String, extraMap: ReadableMap) {
        runCatching {
            val map = extraMap.toHashMap().mapValues { it.value.toString() }
            // useTime is truncated the same way, so 1.5 becomes 1.
            TrackSdk.onContentEvent(source, firstCategory, secondCategory, useTime.toLong(), content, map)
        }
    }

    @ReactMethod
    fun trackPayEvent(entry: String, firstCategory: String, secondCategory: String, product: String, count: Double, price: Double, extraMap: ReadableMap) {
        runCatching {
            val countValue = count.toLong()
            val map = extraMap.toHashMap().mapValues { it.value.toString() }
            TrackSdk.onPayEvent(entry, firstCategory, secondCategory, product, countValue, price, map)
        }
    }
}
