/*
 * Sets up the app process: logging, native library loading, push messaging and the React Native
 * host. The open-ID lookup, and the tracking and attribution SDK setup that follows it, run only
 * when the stored privacy flag is set. State is shared through the private "app_preferences" file
 * and through a process-wide flag. The file holds the privacy flag, the persisted device ID, the
 * open ID and the attribution channel. The flag keeps the next-day-open event from being reported
 * twice. Attribution results are stored in preferences and also sent to JavaScript as an
 * "onAttributionSuccess" event on the main thread.
 */
package com.dorraria.gravity

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.edit
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.Arguments
import com.facebook.react.defaults.DefaultReactHost.getDefaultReactHost
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader
import com.hyphenate.push.EMPushConfig
import com.hyphenate.push.EMPushHelper
import com.lorvevia.track.TrackActivityLifecycleCallbacks
import com.lorvevia.track.TrackConfig
import com.lorvevia.track.TrackSdk
import com.dalnotra.attribution.AttributionConfig
import com.dalnotra.attribution.AttributionSdk
import com.dalnotra.attribution.listener.AttributionListener
import com.zx.sdk.api.Callback
import com.zx.sdk.api.ZXManager
import java.util.UUID
import unnamed.AliImageLoadPackage
import unnamed.AttributionPackage
import unnamed.ChannelManager
import unnamed.ClipboardPastePackage
import unnamed.HuaWeiDrawableResPackage
import unnamed.Logger
import unnamed.OPPOReceiverHelper
import unnamed.PushTransformerFactory
import unnamed.QRCodeScannerPackage
import unnamed.ScreenshotObserverPackage
import unnamed.ToastPackage

class MainApplication : Application(), ReactApplication {

  /**
   * Reads the APP_CHANNEL meta-data string. A missing meta-data bundle, a missing key or any
   * lookup exception all yield "unknown", so callers never get null.
   */
  private fun getChannelFromManifest(): String =
    try {
      // 需要使用 GET_META_DATA 选项来读取 Manifest 中的 meta-data
      val appInfo =
        packageManager.getApplicationInfo(
          packageName,
          PackageManager.GET_META_DATA,
        )

      appInfo.metaData?.getString("APP_CHANNEL") ?: "unknown"
    } catch (e: Exception) {
      write(Log.ERROR, "MainApplication", "Failed to get channel from manifest", e)
      "unknown"
    }

  /**
   * Builds the ID from ANDROID_ID plus build fields and logs each stage. In this file only
   * getOrCreateDeviceId calls it, and only when no ID is persisted.
   */
  private fun generateAndroidDeviceId(context: Context): String {
    // 使用 Settings.Secure.ANDROID_ID 获取设备标识
    val androidID =
      Settings.Secure.getString(
        context.contentResolver,
        Settings.Secure.ANDROID_ID,
      )

    // 添加调试日志，输出 androidID
    write(Log.ERROR, "Attribution", "Original ANDROID_ID: $androidID")

    // 验证 androidID 是否有效（排除已知无效值或空值）
    val validAndroidID: String
    // Only a non-null, non-empty ID other than the listed constant is kept. Otherwise a random
    // UUID is used, which differs on every call and becomes stable only once getOrCreateDeviceId
    // persists the result.
    if (androidID != null && androidID.isNotEmpty() &&
      androidID != "9774d56d682e549c"
    ) { // 已知无效 ID
      validAndroidID = androidID
    } else {
      // androidID 无效时生成随机 UUID
      validAndroidID = UUID.randomUUID().toString()
      write(
        Log.ERROR,
        "Attribution",
        "ANDROID_ID is invalid, using random UUID: $validAndroidID",
      )
    }

    // 获取设备硬件信息
    val deviceInfo = StringBuilder(validAndroidID)
    // Each non-empty build field is appended with no separator in the order brand, product,
    // device, model. For example, "abc" with brand "B", product "P", device "D" and model "M"
    // gives "abcBPDM".
    if (!TextUtils.isEmpty(Build.BRAND)) deviceInfo.append(Build.BRAND)
    if (!TextUtils.isEmpty(Build.PRODUCT)) {
      deviceInfo.append(Build.PRODUCT)
    }
    if (!TextUtils.isEmpty(Build.DEVICE)) deviceInfo.append(Build.DEVICE)
    if (!TextUtils.isEmpty(Build.MODEL)) deviceInfo.append(Build.MODEL)

    // 合并 androidID + 设备信息
    val combinedString = deviceInfo.toString()

    // 输出合并结果到日志
    write(Log.ERROR, "Attribution", "Combined string (androidID + device info): $combinedString")

    // 使用两个 String.hashCode() 值组成 128 位标准 UUID（8-4-4-4-12 格式）
    val hash1 = combinedString.hashCode().toLong()
    // Each Int hash is sign-extended to a Long, so the top 32 bits of each half are all zeros or
    // all ones. For example, UUID(1L, 1L) prints as 00000000-0000-0001-0000-000000000001. The
    // constructor keeps the bits as given, and the same ANDROID_ID and build fields always give
    // the same ID.
    val hash2 = validAndroidID.hashCode().toLong()
    val uuid = UUID(hash1, hash2)
    val deviceId = uuid.toString()

    write(Log.ERROR, "DeviceId", "Final deviceId (UUID): $deviceId")
    return deviceId
  }

  /**
   * 获取或创建 deviceId，使用 SharedPreferences 持久化存储
   */
  fun getOrCreateDeviceId(context: Context): String {
    val sharedPrefs = context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)

    // 先尝试从 SharedPreferences 获取已保存的 deviceId（key 为 "device_id"）
    val savedDeviceId = sharedPrefs.getString("device_id", "")

    // Only a non-blank stored value is reused, so the ID survives restarts and stays fixed even if
    // ANDROID_ID or build fields change later. A blank or missing entry causes a new ID to be
    // generated and written back by the edit extension.
    return if (savedDeviceId.isNullOrBlank()) {
      // 如果不存在，生成新的（基于 ANDROID_ID + 设备硬件信息）
      val newDeviceId = generateAndroidDeviceId(context)

      // 保存到 SharedPreferences 供后续使用
      sharedPrefs.edit {
        putString("device_id", newDeviceId)
      }

      newDeviceId
    } else {
      // 使用已保存的 deviceId
      savedDeviceId
    }
  }

  /**
   * Configures the attribution SDK with the channel from ChannelManager, not the manifest channel
   * used by preInitTrackSdk, and uses the given device ID as user ID. It then sends a
   * next-day-open report if onActivityStarted has not managed to. Must run before initZxOpenId
   * calls getAttributionManger().
   */
  private fun initAttributionSdk(deviceId: String) {
    write(
      Log.ERROR,
      "Attribution",
      "initAttributionSdk start: deviceId length=${deviceId.length}, channel=${ChannelManager.getChannel(
        this,
      )}",
    )
    // The privacy listener rereads the stored flag on each call, so the SDK sees the consent value
    // current when it asks, not the value at init time.
    AttributionSdk.init(
      this,
      AttributionConfig
        .Builder()
        .setAppId("YOUR_ATTRIBUTION_APP_ID")
        .setChannel(ChannelManager.getChannel(this))
        .setUserId(deviceId) // 使用 ANDROID_ID + 设备硬件信息生成的 deviceId
        .setCertPath("")
        .setUseHuaweiAttribute(true)
        .setLog(false)
        .setAttributionListener(
          object : AttributionListener {
            override fun onAttrFail(reason: String?) {
              write(Log.ERROR, "Attribution", "onAttrFail reason=${reason ?: "null"}")
            }

            override fun onAttrSuccess(channel: String?) {
              write(Log.ERROR, "Attribution", "onAttrSuccess channel=${channel ?: "null"}")
              // A non-blank channel from either success callback is pushed to TrackSdk, persisted
              // and forwarded to JavaScript. Null or blank channels are only logged.
              if (!channel.isNullOrBlank()) {
                TrackSdk.setAttributeChannel(channel)
                // 同步到 SharedPreferences 和通知 JS 侧
                saveAttributionChannel(channel)
              }
            }

            override fun onEventFail(event: String?) {
              write(Log.ERROR, "Attribution", "onEventFail event=${event ?: "null"}")
            }

            override fun onEventSuccess(event: String) {
              // The event is reported only when both lookups match. Attribute type 0 maps to "new"
              // and 1 to "active", and four callback names map to short keys. For example,
              // "play_callback" with type 1 becomes onEvent("apptrack", "play", "active"), while
              // an unlisted event or any other type is dropped without logging.
              val userType =
                when (AttributionSdk.getAttributionManger().getAttributeType()) {
                  0 -> "new"
                  1 -> "active"
                  else -> ""
                }
              if (userType != "") {
                val mappedKey =
                  when (event) {
                    "register_callback" -> "login"
                    "play_callback" -> "play"
                    "day_7_pay_callback" -> "pay"
                    "next_day_open_callback" -> "retention"
                    else -> ""
                  }
                if (mappedKey != "") {
                  TrackSdk.onEvent("apptrack", mappedKey, userType)
                  write(
                    Log.ERROR,
                    "Attribution",
                    "onEventSuccess event=$event mappedKey=$mappedKey l1=$userType",
                  )
                }
              }
            }

            override fun onHuaweiAttrFail(reason: String?) {
              write(Log.ERROR, "Attribution", "onHuaweiAttrFail reason=${reason ?: "null"}")
            }

            override fun onHuaweiAttrSuccess(channel: String?) {
              write(
                Log.ERROR,
                "Attribution",
                "onHuaweiAttrSuccess channel=${channel ?: "null"}",
              )
              // Handled the same way as onAttrSuccess, so if both callbacks fire, the later one
              // overwrites the stored and tracked channel.
              if (!channel.isNullOrBlank()) {
                TrackSdk.setAttributeChannel(channel)
                // 同步到 SharedPreferences 和通知 JS 侧
                saveAttributionChannel(channel)
              }
            }
          },
        ).setPrivacyPolicyListener {
          // 在 SDK init 过程中读取最新的隐私政策状态
          isPrivacyAccepted()
        }.build(),
    )
    write(Log.ERROR, "Attribution", "AttributionSdk.init invoked")

    // SDK 初始化完成后，补触发一次 trackOnce(next_day_open_callback)
    try {
      // The process-wide flag is set only after trackOnce returns. A throw here leaves it false,
      // so onActivityStarted tries again on the next activity start. If an activity start already
      // reported the event, the flag check skips this block.
      if (!sNextDayOpenTracked && isPrivacyAccepted()) {
        AttributionSdk.getAttributionManger().trackOnce("next_day_open_callback")
        sNextDayOpenTracked = true
        write(
          Log.ERROR,
          "Attribution",
          "trackOnce(next_day_open_callback) invoked after sdk init",
        )
        write(
          Log.ERROR,
          "Attribution",
          "trackOnce(next_day_open_callback) called after SDK init",
        )
      }
    } catch (e: Exception) {
      write(
        Log.ERROR,
        "Attribution",
        "trackOnce(next_day_open_callback) failed after sdk init",
        e,
      )
    }
  }

  /**
   * Transformers are registered on the builder before build(), so they are part of the config
   * passed to init. This runs on every launch, regardless of the privacy flag.
   */
  private fun initPush() {
    write(Log.ERROR, "PushInit", "MainApplication.initPush called, CHANNEL=GENERAL")

    // 创建新的 EMPushConfig 并注册转换器
    val configBuilder =
      EMPushConfig.Builder(this).apply {
        // 注册消息转换器
        PushTransformerFactory().register(this@MainApplication, this)
      }
    EMPushHelper.getInstance().init(this, configBuilder.build())
    write(Log.ERROR, "PushInit", "MainApplication.initPush done")
  }

  /**
   * Created once per application instance. getReactHost wraps this host, so the package list,
   * bundle source and architecture flags set here apply to both entry points.
   */
  private val reactNativeHost: ReactNativeHost =
    object : DefaultReactNativeHost(this) {
      // Starts from the autolinked PackageList and appends the app's own packages, which are not
      // registered any other way.
      override fun getPackages(): MutableList<ReactPackage> {
        val packages = PackageList(this).packages
        // Add packages that are not auto-linked
        packages.add(ScreenshotObserverPackage())
        // 添加自定义Toast包
        packages.add(ToastPackage())
        // 添加归因SDK包
        packages.add(AttributionPackage())
        // 添加阿里云图片加载包
        packages.add(AliImageLoadPackage())
        packages.add(QRCodeScannerPackage())
        // 添加剪贴板粘贴处理包
        packages.add(ClipboardPastePackage())
        // 添加华为DrawableRes包
        packages.add(HuaWeiDrawableResPackage())
        return packages
      }

      override fun getJSMainModuleName(): String = "index"

      override fun getUseDeveloperSupport(): Boolean = BuildConfig.DEBUG

      // The new architecture and Hermes are switched on unconditionally, separate from the debug
      // flag that controls developer support.
      override val isNewArchEnabled: Boolean = true
      override val isHermesEnabled: Boolean = true

      // bundle路由
      // 获取bundle路径：优先使用缓存的下载版本，否则使用默认值
      override fun getJSBundleFile(): String? {
        val dynamicManager = DynamicBundleManager.getInstance(this@MainApplication)
        val downloadedBundlePath: String? = dynamicManager.getCachedBundlePath()
        // A cached downloaded bundle takes priority. A null path falls back to the default from
        // super.getJSBundleFile().
        return downloadedBundlePath ?: super.getJSBundleFile()
      }
    }

  override fun getReactNativeHost(): ReactNativeHost = reactNativeHost

  /**
   * Passes applicationContext and the host above, so the React host uses the same packages and
   * bundle resolution as getReactNativeHost.
   */
  override fun getReactHost(): ReactHost = getDefaultReactHost(applicationContext, getReactNativeHost())

  /**
   * Logger.init comes first because every write call ends in Logger.log. The lifecycle callbacks
   * are registered here, before any activity can start.
   */
  override fun onCreate() {
    super.onCreate()

    Logger.init(this)

    // Initialize SoLoader with OpenSourceMergedSoMapping
    SoLoader.init(
      this,
      OpenSourceMergedSoMapping,
    )

    // 消息推送初始化
    initPush()

    // 预初始化 TrackSdk（设置渠道信息）
    preInitTrackSdk()

    // Forces light mode for the whole app, regardless of the system setting.
    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)

    registerActivityLifecycleCallbacks(TrackActivityLifecycleCallbacks())

    // 添加 Activity 生命周期监听，用于检测次日使用（trackOnce(next_day_open_callback)）
    registerActivityLifecycleCallbacks(
      object : ActivityLifecycleCallbacks {
        override fun onActivityCreated(
          activity: Activity,
          savedInstanceState: Bundle?,
        ) {}

        // Every activity start retries the next-day-open report until it succeeds once in this
        // process. An IllegalStateException is treated as the attribution SDK not being set up
        // yet, a case initAttributionSdk covers by trying itself.
        override fun onActivityStarted(activity: Activity) {
          // 仅触发一次 trackOnce(next_day_open_callback)
          // 仅在用户已同意隐私政策时才上报该类型事件
          if (!sNextDayOpenTracked && isPrivacyAccepted()) {
            try {
              AttributionSdk.getAttributionManger().trackOnce("next_day_open_callback")
              sNextDayOpenTracked = true
              write(
                Log.ERROR,
                "Attribution",
                "trackOnce(next_day_open_callback) called in onActivityStarted",
              )
            } catch (e: IllegalStateException) {
              // AttributionManager 未初始化，稍后重试
              write(
                Log.ERROR,
                "Attribution",
                "AttributionSdk not initialized yet, will retry in onActivityStarted",
              )
            } catch (
              @Suppress("TooGenericExceptionCaught") e: Exception,
            ) {
              // 其他异常也记录
              write(
                Log.ERROR,
                "Attribution",
                "Failed to call trackOnce in onActivityStarted",
                e,
              )
            }
          }
        }

        override fun onActivityResumed(activity: Activity) {}

        override fun onActivityPaused(activity: Activity) {}

        override fun onActivityStopped(activity: Activity) {}

        override fun onActivitySaveInstanceState(
          activity: Activity,
          outState: Bundle,
        ) {}

        override fun onActivityDestroyed(activity: Activity) {}
      },
    )

    // 只有用户已同意隐私政策，才初始化原生库和第三方 SDK
    if (isPrivacyAccepted()) {
      // The privacy flag is read once here. Accepting later in the same process does not rerun
      // this block, so native libs and the open-ID chain start only on a later launch or when
      // these public methods are called directly.
      initNativeLibs()
      // 仅在隐私政策同意后才调用 getZXOpenID 并初始化第三方 SDK
      // 第三方SDK的初始化将在 initZxOpenId 成功后，即 initAttributionSdk 中完成
      initZxOpenId()
    }

    // 动态路由 - 检查动态 bundle 更新
    DynamicBundleManager.getInstance(this).checkForUpdates()
  }

  /**
   * 初始化原生库
   */
  fun initNativeLibs() {
    // Initialize SoLoader with OpenSourceMergedSoMapping
    SoLoader.init(
      this,
      OpenSourceMergedSoMapping,
    )

    OPPOReceiverHelper.initialize()
  }

  /**
   * sNextDayOpenTracked lives only in memory, so each new process starts with it false and calls
   * trackOnce again.
   */
  companion object {
    // 在进程内跟踪是否已发送 next_day_open_callback，避免重复上报
    @Volatile private var sNextDayOpenTracked: Boolean = false

    // 以 "[tag] message" 格式输出日志，有异常时附加异常信息
    private fun write(
      priority: Int,
      tag: String,
      message: String,
      throwable: Throwable? = null,
    ) {
      // Only the throwable's message is appended, not its stack trace. For example, tag
      // "Attribution", message "x" and an exception with message "boom" produce "[Attribution] x:
      // boom".
      val suffix = if (throwable != null) ": ${throwable.message}" else ""
      Logger.log("[$tag] $message$suffix")
    }
  }

  /**
   * Read fresh on every call and false when the key was never written, so the SDK privacy listener
   * and the activity callback both see a change without a restart.
   */
  private fun isPrivacyAccepted(): Boolean {
    return getSharedPreferences("app_preferences", Context.MODE_PRIVATE)
      .getBoolean("privacy_accepted", false)
  }

  /**
   * 存储归因 channel 并通知 JS 侧
   */
  private fun saveAttributionChannel(channel: String) {
    // The channel is persisted first, so it is still available later even if no React instance is
    // running to receive the event.
    write(Log.ERROR, "Attribution", "notifyAttributionSuccess channel=$channel")

    // 存储到 SharedPreferences
    getSharedPreferences("app_preferences", Context.MODE_PRIVATE)
      .edit {
        putString("attribution_channel", channel)
      }

    // 通知 JS 侧（如果 React Native 已初始化）
    // 保证在主线程执行，避免非主线程直接操作 UI/组件
    Handler(Looper.getMainLooper()).post {
      // Runs later on the main thread. runCatching discards any error from building or emitting
      // the event, and when no active React instance exists the event is not sent.
      runCatching {
        // 从 ReactContext 获取 RCTDeviceEventEmitter 并发送事件
        val attributionParams =
          Arguments.createMap().apply {
            putString("attribution_channel", channel)
          }

        // Fetched when the posted task runs, so a context that becomes active between the callback
        // and this task still receives the event.
        val reactContext = getReactHost().currentReactContext

        // 保护性检查：确认 reactContext 非空且 reactInstance 已激活
        if (reactContext != null && reactContext.hasActiveReactInstance()) {
          val emitter =
            reactContext
              .getJSModule(
                DeviceEventManagerModule.RCTDeviceEventEmitter::class.java,
              )
          // The payload is a map with the single key attribution_channel. A null emitter is
          // skipped by the safe call.
          emitter?.emit("onAttributionSuccess", attributionParams)
        }
      }
    }
  }

  /**
   * 获取 OAID，并启动 AttributionSdk（注意：第三方 SDK 初始化由隐私授权触发）
   */
  fun initZxOpenId() {
    // Drives the full third-party setup. Only the success callback initializes TrackSdk and the
    // attribution SDK, so after onFailed neither is set up in this process.
    write(Log.ERROR, "Attribution", "getZXOpenID start")
    ZXManager.init(this@MainApplication)
    ZXManager.getOpenID(
      object : Callback {
        override fun onSuccess(openId: String) {
          write(Log.ERROR, "Attribution", "getZXOpenID success, openid length=${openId.length}")
          write(Log.INFO, "Attribution", "openid: $openId")

          // The open ID is handed to TrackSdk before its full init. The two null arguments are
          // passed as-is.
          TrackSdk.setSupplierId(openId, null, null)

          // 保存 OAID 到 SharedPreferences
          try {
            // The open ID is stored under "oaid". A failure here is logged and the chain
            // continues.
            getSharedPreferences("app_preferences", Context.MODE_PRIVATE)
              .edit()
              .putString("oaid", openId)
              .apply()
          } catch (e: Exception) {
            write(Log.ERROR, "Attribution", "Failed to save oaid", e)
          }

          // 获取或生成 deviceId（基于 ANDROID_ID + 设备硬件信息）
          val deviceId = getOrCreateDeviceId(this@MainApplication)
          write(
            Log.ERROR,
            "Attribution",
            "Generated deviceId: $deviceId",
          )

          // 调用 TrackSdk.init 进行完整初始化
          val trackConfig =
            TrackConfig
              .Builder()
              .setDeviceId(deviceId)
              .setLogEnable(false)
              .build()
          // TrackSdk.init runs before initAttributionSdk, so TrackSdk is configured before any
          // attribution callback calls setAttributeChannel or onEvent.
          TrackSdk.init(this@MainApplication, trackConfig)
          write(
            Log.ERROR,
            "Attribution",
            "TrackSdk.init completed successfully with deviceId: $deviceId",
          )

          // 初始化 AttributionSdk
          initAttributionSdk(deviceId)
          // Requires initAttributionSdk to have run first, since this call goes through
          // getAttributionManger().
          AttributionSdk
            .getAttributionManger()
            .attribute(0, openId)
          write(
            Log.ERROR,
            "Attribution",
            "initAttributionSdk completed successfully with deviceId: $deviceId",
          )

          write(Log.ERROR, "Attribution", "getZXOpenID flow completed: trackSdk + attributionSdk initialized")
        }

        // Only logs the code and message. Nothing here retries, so TrackSdk and attribution stay
        // uninitialized until initZxOpenId is called again.
        override fun onFailed(
          code: Int,
          msg: String,
        ) {
          write(Log.ERROR, "Attribution", "getZXOpenID failed: code=$code, msg=$msg")
          write(Log.ERROR, "Attribution", "code: $code, message: $msg")
        }
      },
    )
  }

  /**
   * 预初始化TrackSDK
   * 从AndroidManifest获取CHANNEL，设置渠道信息
   */
  fun preInitTrackSdk() {
    // The manifest channel is logged on every launch, but TrackSdk.preInit receives it only when
    // the privacy flag is set.
    val channel = getChannelFromManifest()

    // 打印渠道信息
    write(Log.INFO, "ChannelInfo", "========================================")
    write(Log.INFO, "ChannelInfo", "渠道信息测试")
    write(Log.INFO, "ChannelInfo", "从 Manifest 获取: $channel")
    write(Log.INFO, "ChannelInfo", "从 BuildConfig 获取: GENERAL")
    write(Log.INFO, "ChannelInfo", "========================================")

    // 只有在用户已同意隐私政策时,才进行预初始化
    if (isPrivacyAccepted()) {
      TrackSdk.preInit(this, "YOUR_TRACK_APP_KEY", channel)
    }
  }

  /**
   * Stores the flag that third-party SDKs should be initialized
   */
  fun allowThirdPartySdks() {
    // Writes should_init_third_party_sdks = true into the same app_preferences file that holds the
    // privacy flag.
    getSharedPreferences("app_preferences", Context.MODE_PRIVATE).edit {
      putBoolean("should_init_third_party_sdks", true)
    }
  }
}
