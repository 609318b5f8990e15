/*
 * Lists the React packages the app registers. AttributionPackage hands the host eight native
 * modules, all built on the same ReactApplicationContext, and the remaining package classes
 * inherit an empty module list from NoModulePackage.
 */
package unnamed

import com.dorraria.gravity.NativeTraceModule
import com.dorraria.gravity.react.ApkInAppUpdateModule
import com.dorraria.gravity.react.AttributionModule
import com.dorraria.gravity.react.DebuggingTool
import com.dorraria.gravity.react.FoldableStateModule
import com.dorraria.gravity.react.GTNotificationManager
import com.dorraria.gravity.react.NativeTrackModule
import com.dorraria.gravity.react.ProcessInfo
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

/** The app's native modules, which the React host creates at start. */
class AttributionPackage : ReactPackage {
  /**
   * Builds a new list on each call, with one module of each of the eight classes.
   */
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(
      AttributionModule(reactContext),
      NativeTrackModule(reactContext),
      ApkInAppUpdateModule(reactContext),
      FoldableStateModule(reactContext),
      GTNotificationManager(reactContext),
      DebuggingTool(reactContext),
      ProcessInfo(reactContext),
      NativeTraceModule(reactContext),
    )
}

/** A package whose modules are not part of this code: it creates none. */
abstract class NoModulePackage : ReactPackage {
  /**
   * Every subclass below inherits this empty list, so registering one adds no native module to the
   * host.
   */
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> = emptyList()
}

/**
 * This class and the five after it add nothing to NoModulePackage; only their class names differ.
 */
class ScreenshotObserverPackage : NoModulePackage()

class ToastPackage : NoModulePackage()

class AliImageLoadPackage : NoModulePackage()

class QRCodeScannerPackage : NoModulePackage()

class ClipboardPastePackage : NoModulePackage()

class HuaWeiDrawableResPackage : NoModulePackage()
