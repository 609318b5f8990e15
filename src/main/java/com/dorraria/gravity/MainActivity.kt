/*
 * Hosts the React Native root component "sickle" and gates native SDK setup on flags kept in the
 * "app_preferences" shared preferences. On create, if privacy_accepted is true it runs initPushSdk
 * and sets main_app_activated, and initThirdPartySdks does the same once more when
 * should_init_third_party_sdks is set. initPushSdk registers the WeChat app, starts the Hyphenate
 * push SDK and registers a BootReceiver, which onDestroy unregisters. A "notification_data" extra
 * on the launch or a new intent is sent to JavaScript as a NotificationEvent, waiting for the
 * React context if it is not ready yet.
 */
package com.dorraria.gravity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.core.view.WindowCompat
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.bridge.Arguments
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.dalnotra.attribution.AttributionSdk
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class MainActivity : ReactActivity() {
  /**
   * Holds the receiver registered by registerBootReceiver; it stays non-null until onDestroy
   * unregisters it, which stops a second registration.
   */
  private var bootReceiver: BootReceiver? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    ba.d_2.a(this, R.style.SplashTheme)
    // Passing null instead of savedInstanceState means no saved view or fragment state is restored
    // when the activity is recreated.
    super.onCreate(null)
    if (isPrivacyAccepted()) {
      initPushSdk()
      markMainAppActivated() // 标记主app已激活
    }
    initThirdPartySdks()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      // On API 28 and above this lets content draw into the display cutout area along the short
      // edges.
      window.attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
    }
    // 设置窗口保持常亮
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    // Content is drawn behind the system bars; the status bar gets dark icons on a white color,
    // and the navigation bar gets light icons on a transparent color.
    WindowCompat.setDecorFitsSystemWindows(window, false)
    val insetsController = WindowCompat.getInsetsController(window, window.decorView)
    insetsController?.isAppearanceLightStatusBars = true
    insetsController?.isAppearanceLightNavigationBars = false
    window.statusBarColor = Color.WHITE;
    window.navigationBarColor = Color.TRANSPARENT;
    // 处理初始启动时的通知intent
    handleNotificationIntent(intent)
  }

  // BroadcastReceiver 类，用于处理开机启动事件
  class BootReceiver : BroadcastReceiver() {
      /**
       * Both flags default to false, and a null context gives null preferences, which the elvis
       * operator turns into false, so the push SDK starts only when both flags are true and the
       * context is present.
       */
      override fun onReceive(context: Context?, intent: Intent?) {
          if (intent?.action == Intent.ACTION_BOOT_COMPLETED) {
              // 检查隐私协议是否已点击
              val sharedPref = context?.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)
              val isPrivacyAccepted = sharedPref?.getBoolean("privacy_accepted", false) ?: false
              val isMainAppActivated = sharedPref?.getBoolean("main_app_activated", false) ?: false
              if (isPrivacyAccepted && isMainAppActivated && context != null) {
                  // 只有在主app激活后才执行环信推送SDK初始化
                  try {
                      val options =
                          com.hyphenate.push.EMPushConfig.Builder(context)
                              .build()
                      com.hyphenate.push.EMPushHelper.getInstance().init(context, options)
                  } catch (e: Exception) {
                      // 忽略初始化异常，不影响其他功能
                  }
              }
          }
      }
  }

  /**
   * Returns false when the key was never written, so a fresh install counts as not accepted.
   */
  private fun isPrivacyAccepted(): Boolean {
      val sharedPref = getSharedPreferences("app_preferences", Context.MODE_PRIVATE)
      return sharedPref.getBoolean("privacy_accepted", false)
  }

  private var wxApi: IWXAPI? = null
  private val WX_APPID = "YOUR_WECHAT_APP_ID"

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "sickle"

  /**
   * 注册微信appId。
   */
  private fun registerWeChatApp() {
    // The third argument turns on signature checking in the WeChat SDK; the same app id is used
    // for both creation and registration.
    wxApi = WXAPIFactory.createWXAPI(this, WX_APPID, true)
    if (wxApi != null) {
      wxApi!!.registerApp(WX_APPID)
    }
  }

  /**
   * 初始化第三方SDK。在同意隐私协议后调用。
   */
  private fun initThirdPartySdks() {
    val sharedPref = getSharedPreferences("app_preferences", Context.MODE_PRIVATE)
    val shouldInit = sharedPref.getBoolean("should_init_third_party_sdks", false)
    // If privacy is not yet accepted the flag stays true, so the setup is tried again on the next
    // onCreate; after it runs the flag is cleared so it happens only once per request.
    if (shouldInit && isPrivacyAccepted()) {
      initPushSdk()
      markMainAppActivated() // 标记主app已激活
      sharedPref.edit().putBoolean("should_init_third_party_sdks", false).apply()
    }
  }

  /**
   * 初始化环信推送SDK。
   */
  fun initPushSdk() {
    registerWeChatApp()
    // 初始化环信推送SDK
    val options =
        com.hyphenate.push.EMPushConfig.Builder(this)
            .build()
    com.hyphenate.push.EMPushHelper.getInstance().init(this, options)
    // 注册开机自启动广播接收器
    registerBootReceiver()
  }

  private fun markMainAppActivated() {
    val sharedPref = getSharedPreferences("app_preferences", Context.MODE_PRIVATE)
    sharedPref.edit().putBoolean("main_app_activated", true).apply()
  }

  private fun registerBootReceiver() {
    if (bootReceiver == null) {
      bootReceiver = BootReceiver()
      val filter = IntentFilter(Intent.ACTION_BOOT_COMPLETED)
      registerReceiver(bootReceiver, filter)
    }
  }

  private fun unregisterBootReceiver() {
    // The field is cleared only after unregisterReceiver returns; if that call throws, the
    // reference is kept and the exception is ignored.
    if (bootReceiver != null) {
      try {
        unregisterReceiver(bootReceiver)
        bootReceiver = null
      } catch (e: Exception) {
        // 忽略异常
      }
    }
  }

  /**
   * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
   * which allows you to enable New Architecture with a single boolean flags [fabricEnabled]
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate {
    return DefaultReactActivityDelegate(
        this,
        mainComponentName,
        // If you opted-in for the New Architecture, we enable the Fabric Renderer.
        DefaultNewArchitectureEntryPoint.fabricEnabled)
  }

  /**
   * 以新用户类型上报归因。
   */
  fun attributeNewUser() {
    // 检查隐私协议是否已点击
    if (!isPrivacyAccepted()) {
      return
    }
    // Reports with type 0 for a new user; nothing is sent when the cached oaid is null or empty,
    // and any SDK exception is swallowed.
    try {
      val currentOaid = oaid
      if (!currentOaid.isNullOrEmpty()) {
        AttributionSdk.getAttributionManger().attribute(0, currentOaid)
      }
    } catch (e: Exception) {
    }
  }

  /**
   * 以活跃用户类型上报归因。
   */
  fun attributeActiveUser() {
    if (!isPrivacyAccepted()) {
      return
    }
    // Same as attributeActiveUser's sibling attributeNewUser but reports with type 1 for an active
    // user.
    try {
      val currentOaid = oaid
      if (!currentOaid.isNullOrEmpty()) {
        AttributionSdk.getAttributionManger().attribute(1, currentOaid)
      }
    } catch (e: Exception) {
    }
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    // Rebroadcasts each configuration change as an implicit broadcast with action
    // "onConfigurationChanged" and the Configuration under "newConfig", so other receivers can
    // react.
    val intent = Intent("onConfigurationChanged")
    intent.putExtra("newConfig", newConfig)
    this.sendBroadcast(intent)
  }

  /**
   * Read from preferences on every access; returns null both when "oaid" was never stored and when
   * reading throws.
   */
  private val oaid: String?
    /**
     * 从本地缓存读取oaid
     */
    get() {
      try {
        val sharedPref = getSharedPreferences("app_preferences", Context.MODE_PRIVATE)
        return sharedPref.getString("oaid", null)
      } catch (e: Exception) {
      }
      return null
    }

  private fun handleNotificationIntent(intent: Intent?) {
      if (intent != null) {
          val notificationData = intent.getStringExtra("notification_data")
          if (notificationData != null) {
              // With a live React context the event is emitted at once; otherwise a listener emits
              // it on context initialization and then removes itself, so each notification is
              // emitted once.
              val reactContext = reactHost.currentReactContext
              if (reactContext != null) {
                  val eventEmitter = reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                  val params = Arguments.createMap()
                  params.putString("notification_data", notificationData)
                  eventEmitter.emit("NotificationEvent", params)
              } else {
                  // 如果 React Context 还没准备好，使用监听器等待
                  reactHost.addReactInstanceEventListener(object : com.facebook.react.ReactInstanceEventListener {
                      override fun onReactContextInitialized(context: com.facebook.react.bridge.ReactContext) {
                          val eventEmitter = context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                          val params = Arguments.createMap()
                          params.putString("notification_data", notificationData)
                          eventEmitter.emit("NotificationEvent", params)
                          // 移除监听器
                          reactHost.removeReactInstanceEventListener(this)
                      }
                  })
              }
          }
      }
  }

  /**
   * Unregistering here keeps the destroyed activity from leaving a receiver registered.
   */
  override fun onDestroy() {
    super.onDestroy()
    unregisterBootReceiver()
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Replacing the stored intent makes later getIntent calls return this newest intent rather
    // than the launch intent.
    setIntent(intent)  // 更新 intent
    handleNotificationIntent(intent)
  }
}
