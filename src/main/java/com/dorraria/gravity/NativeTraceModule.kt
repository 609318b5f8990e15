/*
 * Declares a React Native bridge module that JavaScript reaches under the name NativeTraceModule.
 */
package com.dorraria.gravity

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

class NativeTraceModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  override fun getName() = "NativeTraceModule"

}
