/*
 * Downloads an update APK from a URL given by JavaScript, shows a notification while it downloads,
 * and then opens the system package installer. Download completion is delivered through
 * `DownloadCallback.taskEnd`. All notification work and the installer launch are posted to the
 * main looper. The downloading and failure notifications share one ID, so the failure notification
 * replaces the ongoing one in place. On success the ongoing notification is cancelled instead.
 * Notification text comes from an optional JS map, with English fallbacks for each string.
 */
package com.dorraria.gravity.react

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.FileProvider
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.dorraria.gravity.R
import java.io.File
import unnamed.DownloadCallback
import unnamed.DownloadEndCause
import unnamed.DownloadInfo
import unnamed.DownloadJob
import unnamed.ProgressTracker

class ApkInAppUpdateModule(
    private val reactContext: ReactApplicationContext
) : ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = "ApkInAppUpdateModule"

  /**
   * Both the first notification and the `taskEnd` handling are posted here, so they run on the
   * main looper in the order they were posted, whatever thread the callback arrives on.
   */
  private val mainHandler = Handler(Looper.getMainLooper())

  /**
   * The JS call returns nothing and gets no promise. Results show up only as notifications, log
   * lines, or the installer opening. A blank URL is logged and returns before any notification is
   * shown.
   */
  @ReactMethod
  fun downloadAndInstall(url: String, notificationStrings: ReadableMap?) {
    if (url.isBlank()) {
      Log.w(TAG, "downloadAndInstall: empty url")
      return
    }

    val ui = parseUi(notificationStrings)
    // The APK goes into `apk_updates` under the external cache directory. `mkdirs` creates the
    // directory on first use and does nothing after that.
    val targetDir = File(reactContext.externalCacheDir, APK_DIR).apply { mkdirs() }
    
    val task =
        try {
          // Every download uses the same fixed file name in the same directory.
          DownloadJob.Builder(url, targetDir)
              .filename(APK_FILE_NAME)
              .readBufferSize(1000)
              .flushBufferSize(1)
              .disableBreakpoint(false)
              .build()
        } catch (e: Exception) {
          // This early return happens before anything is posted, so the user sees no notification
          // at all.
          Log.e(TAG, "Failed to build download task", e)
          return
        }

    // This is posted before `enqueue`, and `taskEnd` posts to the same handler afterwards. That
    // order means the cancel or failure update runs after this notification, never before it.
    mainHandler.post {
      postDownloadingNotification(ui)
    }

    task.enqueue(
        object : DownloadCallback {
          // `taskEnd` is the only callback that does anything. The progress callbacks below are
          // no-ops, so the notification stays indeterminate for the whole download.
          override fun taskEnd(
              task: DownloadJob,
              cause: DownloadEndCause,
              e: Exception?,
              model: ProgressTracker.Model
          ) {
            mainHandler.post {
              val manager =
                  NotificationManagerCompat.from(reactContext)
              // Only a COMPLETED cause with an output file that exists leads to the installer.
              // Every other cause, and a missing file, shows the failure notification.
              if (cause == DownloadEndCause.COMPLETED) {
                val apk = task.outputFile()
                if (apk != null && apk.exists()) {
                  // The downloading notification is removed before the installer opens.
                  manager.cancel(NOTIFICATION_ID)
                  installApk(apk.absolutePath)
                } else {
                  Log.e(TAG, "apk file missing after download")
                  showFailedNotification(manager, ui)
                }
              } else {
                Log.e(TAG, "download ended with cause=$cause", e)
                showFailedNotification(manager, ui)
              }
            }
          }

          override fun infoReady(task: DownloadJob, info: DownloadInfo) = Unit

          override fun modelReady(task: DownloadJob, model: ProgressTracker.Model) = Unit

          override fun progress(task: DownloadJob, currentOffset: Long, totalLength: Long) = Unit

          override fun progressBlock(
              task: DownloadJob,
              blockIndex: Int,
              currentBlockOffset: Long,
              blockLength: Long
          ) = Unit
        }
    )
  }

  /**
   * Each string falls back to its default when the map is null, the key is absent, or the value is
   * null or blank. For example, `notificationFailed` set to "  " yields "App update download
   * failed".
   */
  private fun parseUi(map: ReadableMap?): ApkDownloadUi =
      ApkDownloadUi(
          channelName = readString(map, "notificationChannelName", "App update"),
          downloading = readString(map, "notificationDownloading", "Downloading app update…"),
          failed = readString(map, "notificationFailed", "App update download failed")
      )

  private fun readString(map: ReadableMap?, key: String, fallback: String): String {
    if (map == null || !map.hasKey(key)) return fallback
    return map.getString(key)?.takeIf { it.isNotBlank() } ?: fallback
  }

  /**
   * Below Android O there are no channels, so nothing is done. An existing channel at DEFAULT
   * importance or higher is kept as it is, including its old name. A channel below DEFAULT is
   * deleted and created again, because an app cannot raise a channel's importance after creation.
   */
  private fun ensureChannel(channelName: String) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val nm =
        reactContext.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            ?: return
    val existing = nm.getNotificationChannel(CHANNEL_ID)
    if (existing != null) {
      if (existing.importance >= NotificationManager.IMPORTANCE_DEFAULT) return
      nm.deleteNotificationChannel(CHANNEL_ID)
    }
    val channel =
        NotificationChannel(
            CHANNEL_ID,
            channelName,
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
          // The channel is made quiet: no badge, sound, vibration or lights.
          setShowBadge(false)
          setSound(null, null)
          enableVibration(false)
          enableLights(false)
        }
    nm.createNotificationChannel(channel)
  }

  /**
   * Nothing is posted when notifications are disabled for the app. A `SecurityException` from
   * posting is only logged, and the download still goes ahead.
   */
  private fun postDownloadingNotification(ui: ApkDownloadUi) {
    try {
      val manager =
          NotificationManagerCompat.from(reactContext)
      if (!manager.areNotificationsEnabled()) return
      ensureChannel(ui.channelName)
      val builder =
          NotificationCompat.Builder(reactContext, CHANNEL_ID)
              .setSmallIcon(R.drawable.ic_update_notification)
              .setContentTitle(ui.downloading)
              .setOnlyAlertOnce(true)
              .setOngoing(true)
              .setSilent(true)
              .setDefaults(0)
              .setPriority(NotificationCompat.PRIORITY_DEFAULT)
              .setCategory(NotificationCompat.CATEGORY_PROGRESS)
              .setProgress(0, 0, true)
      
      manager.notify(
          NOTIFICATION_ID,
          builder.build()
      )
    } catch (e: SecurityException) {
      Log.w(TAG, "download notification denied", e)
    }
  }

  /**
   * Uses the same ID as the downloading notification, so it replaces that one. It turns the
   * progress bar off and is not ongoing, so the user can swipe it away.
   */
  private fun showFailedNotification(
      manager: NotificationManagerCompat,
      ui: ApkDownloadUi
  ) {
    if (!manager.areNotificationsEnabled()) return
    try {
      ensureChannel(ui.channelName)
      manager.notify(
          NOTIFICATION_ID,
          NotificationCompat.Builder(reactContext, CHANNEL_ID)
              .setSmallIcon(R.drawable.ic_update_notification)
              .setContentTitle(ui.failed)
              .setProgress(0, 0, false)
              .setOngoing(false)
              .setOnlyAlertOnce(true)
              .setSilent(true)
              .setDefaults(0)
              .setPriority(NotificationCompat.PRIORITY_DEFAULT)
              .build()
      )
    } catch (e: SecurityException) {
      Log.w(TAG, "failed notification denied", e)
    }
  }

  /**
   * The FileProvider authority must be `<packageName>.fileprovider`. `getUriForFile` throws if the
   * file lies outside the paths configured for that provider. Any such exception is caught below
   * and only logged.
   */
  private fun installApk(path: String) {
    try {
      val file = File(path)
      if (!file.exists()) return

      val intent =
          Intent(Intent.ACTION_VIEW).apply {
            // `FLAG_ACTIVITY_NEW_TASK` allows the launch from the application context when there
            // is no current activity. The read grant lets the installer open the content URI.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
          }

      val uri =
          FileProvider.getUriForFile(
              reactContext,
              "${reactContext.packageName}.fileprovider",
              file
          )
      intent.setDataAndType(
          uri,
          "application/vnd.android.package-archive"
      )

      // The current activity is preferred when there is one. The application context is used
      // otherwise.
      val activity = reactApplicationContext.currentActivity
      if (activity != null) {
        activity.startActivity(intent)
      } else {
        reactContext.startActivity(intent)
      }
    } catch (e: Exception) {
      Log.e(TAG, "installApk failed", e)
    }
  }

  /**
   * Holds the three resolved notification strings, so that `taskEnd` can reuse them later.
   */
  private data class ApkDownloadUi(
      val channelName: String,
      val downloading: String,
      val failed: String
  )

  companion object {
    private const val TAG = "ApkInAppUpdate"
    private const val CHANNEL_ID = "apk_in_app_update"
    /**
     * One ID shared by both notifications, which is what lets the failure notification replace the
     * downloading one.
     */
    private const val NOTIFICATION_ID = 88001
    private const val APK_DIR = "apk_updates"
    private const val APK_FILE_NAME = "gusto_app_update.apk"
  }
}
