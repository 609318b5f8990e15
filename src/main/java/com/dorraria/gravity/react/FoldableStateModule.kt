/*
 * Tells JavaScript whether the device is foldable and whether it is currently unfolded, both
 * through a promise query and through `onFoldableStateChanged` events. A window-layout listener is
 * attached to the current activity on resume and on each query, and removed on pause or destroy.
 * Each layout update refreshes the cached flags, but an event is sent only when the unfolded value
 * changes. Queries return the cached flags, so a call made before any layout update resolves
 * false/false.
 */
package com.dorraria.gravity.react

import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.util.Consumer
import androidx.window.java.layout.WindowInfoTrackerCallbackAdapter
import androidx.window.layout.FoldingFeature
import androidx.window.layout.WindowInfoTracker
import androidx.window.layout.WindowLayoutInfo
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

class FoldableStateModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext), LifecycleEventListener {

  override fun getName() = "FoldableStateModule"

  /**
   * These two are always set together in `startListening` and cleared together in `stopListening`,
   * both under the module's lock.
   */
  private var trackerAdapter: WindowInfoTrackerCallbackAdapter? = null
  private var layoutInfoListener: Consumer<WindowLayoutInfo>? = null
  private var cachedIsFoldable = false
  private var cachedIsUnfolded = false
  /**
   * Stays null until the first update, so the first layout update always emits an event.
   */
  private var lastIsUnfolded: Boolean? = null

  init {
    reactContext.addLifecycleEventListener(this)
  }

  /**
   * Empty stubs that the JS event emitter calls. Event delivery does not depend on them.
   */
  @ReactMethod
  fun addListener(eventName: String) {}

  @ReactMethod
  fun removeListeners(count: Int) {}

  @ReactMethod
  fun getFoldableState(promise: Promise) {
    try {
      // Start listening if we have an activity
      val activity = reactApplicationContext.currentActivity
      if (activity != null) {
        startListening(activity)
      }
      promise.resolve(createStateMap(cachedIsFoldable, cachedIsUnfolded))
    } catch (e: Exception) {
      promise.reject("FOLDABLE_STATE_ERROR", e.message, e)
    }
  }

  override fun onHostResume() {
    val activity = reactApplicationContext.currentActivity ?: return

    startListening(activity)
  }

  override fun onHostPause() {
    stopListening()
  }

  override fun onHostDestroy() {
    stopListening()
  }

  /**
   * Calls `stopListening` first, so repeated resumes and queries leave at most one registered
   * listener. The executor `{ it.run() }` runs the callback on whichever thread delivers it.
   */
  @Synchronized
  private fun startListening(activity: Activity) {
    stopListening()

    val tracker = WindowInfoTracker.getOrCreate(reactApplicationContext.applicationContext)
    val adapter = WindowInfoTrackerCallbackAdapter(tracker)
    val listener = Consumer<WindowLayoutInfo> { newLayoutInfo -> updateState(newLayoutInfo) }

    layoutInfoListener = listener
    trackerAdapter = adapter
    adapter.addWindowLayoutInfoListener(activity, { it.run() }, listener)
  }

  @Synchronized
  private fun stopListening() {
    val currentListener = layoutInfoListener
    val currentTracker = trackerAdapter

    if (currentListener != null && currentTracker != null) {
      currentTracker.removeWindowLayoutInfoListener(currentListener)
    }

    layoutInfoListener = null
    trackerAdapter = null
  }

  /**
   * Example: with `lastIsUnfolded` false, an update of true/true emits, and a second true/true
   * does not. A change in `isFoldable` alone never emits.
   */
  private fun updateState(layoutInfo: WindowLayoutInfo) {
    val (isFoldable, isUnfolded) = resolveState(layoutInfo)

    cachedIsFoldable = isFoldable
    cachedIsUnfolded = isUnfolded

    // Only emit when the unfolded state changes
    if (lastIsUnfolded == isUnfolded) return
    lastIsUnfolded = isUnfolded

    emitState(isFoldable, isUnfolded)
  }

  /**
   * Reports unfolded when any `FoldingFeature` is FLAT. A device with a hinge sensor that reports
   * no folding feature resolves to true/false.
   */
  private fun resolveState(layoutInfo: WindowLayoutInfo): Pair<Boolean, Boolean> {
    val isFoldable = isFoldableDevice(layoutInfo)
    if (!isFoldable) {
      return false to false
    }

    val foldingFeatures = layoutInfo.displayFeatures.filterIsInstance<FoldingFeature>()

    val isUnfolded =
        foldingFeatures.any { feature -> feature.state == FoldingFeature.State.FLAT }

    return isFoldable to isUnfolded
  }

  /**
   * Treated as foldable when the hinge-angle sensor feature is present, or when the layout
   * contains any `FoldingFeature`.
   */
  private fun isFoldableDevice(layoutInfo: WindowLayoutInfo? = null): Boolean {
    val hasHardwareSensor =
        reactApplicationContext.packageManager.hasSystemFeature(
            PackageManager.FEATURE_SENSOR_HINGE_ANGLE
        )
    if (hasHardwareSensor) {
      return true
    }

    return layoutInfo?.displayFeatures?.any { feature -> feature is FoldingFeature } == true
  }

  /**
   * When no React instance is active, the event is dropped, not queued. The cached flags were
   * already updated, so a later query still sees them.
   */
  private fun emitState(isFoldable: Boolean, isUnfolded: Boolean) {
    if (!reactApplicationContext.hasActiveReactInstance()) {
      return
    }

    reactApplicationContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit("onFoldableStateChanged", createStateMap(isFoldable, isUnfolded))
  }

  private fun createStateMap(isFoldable: Boolean, isUnfolded: Boolean): WritableMap {
    return Arguments.createMap().apply {
      putBoolean("isFoldable", isFoldable)
      putBoolean("isUnfolded", isUnfolded)
    }
  }
}
