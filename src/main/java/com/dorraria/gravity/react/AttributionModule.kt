/*
 * Gives JavaScript access to identifiers and attribution state, and lets it trigger attribution
 * and tracking calls. The getters resolve promises from three sources: the `app_preferences`
 * SharedPreferences, `MainApplication`, or `ChannelManager`. The re-attribution methods forward to
 * the current `MainActivity` only when the foreground activity is that type. The tracking methods
 * have no promise, so errors go to `Logger` and never back to JS.
 */
package com.dorraria.gravity.react

import android.content.Context
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.dorraria.gravity.MainActivity
import com.dorraria.gravity.MainApplication
import com.lorvevia.track.TrackSdk
import com.dalnotra.attribution.AttributionSdk
import unnamed.ChannelManager
import unnamed.Logger

class AttributionModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
  companion object {
    private const val ATTR_LOG_TAG = "AttributionModule"
  }

  override fun getName() = "AttributionModule"

  /**
   * Never rejects. An exception resolves null, the same as a missing key, so JS cannot tell a
   * failure from an absent value.
   */
  @ReactMethod
  fun getOaid(promise: Promise) {
    try {
      val sharedPrefs = reactApplicationContext.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)
      val oaid = sharedPrefs.getString("oaid", null)
      promise.resolve(oaid)
    } catch (e: Exception) {
      promise.resolve(null)
    }
  }


  /**
   * Rejects with `NO_APPLICATION` when the application context is not `MainApplication`. Otherwise
   * it returns whatever `getOrCreateDeviceId` gives.
   */
  @ReactMethod
  fun getDeviceId(promise: Promise) {
    try {
      val appContext = reactApplicationContext.applicationContext
      if (appContext is MainApplication) {
        val deviceId = appContext.getOrCreateDeviceId(reactApplicationContext)
        promise.resolve(deviceId)
      } else {
        promise.reject("NO_APPLICATION", "MainApplication not available")
      }
    } catch (e: Exception) {
      promise.reject("GET_DEVICE_ID_ERROR", "Failed to get device ID", e)
    }
  }

  
  @ReactMethod
  fun getChannel(promise: Promise) {
    try {
      val channel = ChannelManager.getChannel(reactApplicationContext)
      promise.resolve(channel)
    } catch (e: Exception) {
      promise.reject("GET_CHANNEL_ERROR", "Failed to get channel", e)
    }
  }

  
  /**
   * Reads the same `app_preferences` file as `getOaid`, through the application context. It
   * resolves null when the key is unset, but rejects on exceptions, unlike `getOaid`.
   */
  @ReactMethod
  fun getAttributionChannel(promise: Promise) {
    try {
      val sp = reactApplicationContext.applicationContext.getSharedPreferences(
        "app_preferences",
        Context.MODE_PRIVATE
      )
      promise.resolve(sp.getString("attribution_channel", null))
    } catch (e: Exception) {
      promise.reject("GET_ATTRIBUTION_CHANNEL_ERROR", "Failed to get attribution channel", e)
    }
  }

  /**
   * Always resolves the constant "release", whatever the build.
   */
  @ReactMethod
  fun getBuildType(promise: Promise) {
    try {
      promise.resolve("release")
    } catch (e: Exception) {
      promise.reject("GET_BUILD_TYPE_ERROR", "Failed to get build type", e)
    }
  }

  
  /**
   * Calls `attributeActiveUser`, while `reAttributeForHome` calls `attributeNewUser`. Both do
   * nothing except log a warning when the current activity is null or not a `MainActivity`; the
   * warning names the actual class.
   */
  @ReactMethod
  fun reAttributeForHomeFromDeeplink() {
    Logger.log(ATTR_LOG_TAG, "AttributionModule.reAttributeForHomeFromDeeplink invoked")
    
    val activity = reactApplicationContext.currentActivity
    if (activity is MainActivity) {
      activity.attributeActiveUser()
    } else {
      Logger.log(ATTR_LOG_TAG, "AttributionModule.reAttributeForHomeFromDeeplink skipped: currentActivity=${activity?.javaClass?.simpleName ?: "null"}", level = Log.WARN)
    }
  }

  @ReactMethod
  fun reAttributeForHome() {
    Logger.log(ATTR_LOG_TAG, "AttributionModule.reAttributeForHome invoked")
    
    val activity = reactApplicationContext.currentActivity
    if (activity is MainActivity) {
      activity.attributeNewUser()
    } else {
      Logger.log(ATTR_LOG_TAG, "AttributionModule.reAttributeForHome skipped: currentActivity=${activity?.javaClass?.simpleName ?: "null"}", level = Log.WARN)
    }
  }

  /**
   * Copies each exported entry into a JS array as a string, keeping the order `Logger.export`
   * returns.
   */
  @ReactMethod
  fun exportLogs(promise: Promise) {
    try {
      val logs = Logger.export()
      val writableArray = Arguments.createArray()
      logs.forEach { writableArray.pushString(it) }
      promise.resolve(writableArray)
    } catch (e: Exception) {
      promise.reject("EXPORT_LOGS_ERROR", "Failed to export logs", e)
    }
  }

  /**
   * Forwards `userId` to `TrackSdk`. Failures are logged at ERROR level, because there is no
   * promise to reject.
   */
  @ReactMethod
  fun setUserId(userId: String) {
    try {
      TrackSdk.setUserId(userId)
      Logger.log(ATTR_LOG_TAG, "TrackSdk.setUserId called with userId: $userId")
    } catch (e: Exception) {
      Logger.log(ATTR_LOG_TAG, "Failed to set userId", e, level = Log.ERROR)
    }
  }
  
  /**
   * Sends the fixed event name `register_callback` through the attribution manager's `trackOnce`.
   * Errors are only logged.
   */
  @ReactMethod
  fun trackRegisterCallback() {
    try {
      AttributionSdk.getAttributionManger().trackOnce("register_callback")
      Logger.log(ATTR_LOG_TAG, "trackOnce(register_callback) called")
    } catch (e: Exception) {
      Logger.log(ATTR_LOG_TAG, "Failed to track register callback", e, level = Log.ERROR)
    }
  }
  
  
  /**
   * Same pattern as `trackRegisterCallback`, with the event name `day_7_pay_callback`.
   */
  @ReactMethod
  fun trackDay7PayCallback() {
    try {
      AttributionSdk.getAttributionManger().trackOnce("day_7_pay_callback")
      Logger.log(ATTR_LOG_TAG, "trackOnce(day_7_pay_callback) called")
    } catch (e: Exception) {
      Logger.log(ATTR_LOG_TAG, "Failed to track day_7_pay_callback", e, level = Log.ERROR)
    }
  }
}
