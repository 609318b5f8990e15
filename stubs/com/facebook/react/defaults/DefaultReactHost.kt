/*
 * Stand-in for React Native: one React host per app's native host.
 */
package com.facebook.react.defaults

import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactHostImpl
import com.facebook.react.ReactNativeHost

object DefaultReactHost {
  private var reactHost: ReactHostImpl? = null

  @JvmStatic
  fun getDefaultReactHost(context: Context, reactNativeHost: ReactNativeHost): ReactHost {
    val host = reactHost
    // This stub builds a new host when a different ReactNativeHost is passed, unlike React Native,
    // which keeps its first host.
    if (host != null && host.reactNativeHost === reactNativeHost) return host
    return ReactHostImpl(context, reactNativeHost).also { reactHost = it }
  }
}
