/*
 * Downloads replacement JavaScript bundles and their asset files over HTTP for the debug app, and
 * records which one the next cold start should load. checkForUpdates starts a background thread
 * that reads latest.json. downloadBundle then streams the bundle to a temp file, checks it with
 * Hermesc.verify against the packaged bundle's header version and renames it into place, and
 * downloadAssets unzips the optional assets zip beside it before saveUpdate stores the version and
 * path in preferences. getCachedBundlePath re-verifies the stored file before returning its path.
 * The bundle file and preference writes share one lock, and listeners hear about progress, success
 * and failure on the main thread.
 */
package com.dorraria.gravity

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.system.Os
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.FilterInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.ZipInputStream
import com.facebook.react.modules.systeminfo.ReactNativeVersion
import org.json.JSONObject
import unnamed.Hermesc

/**
 * One instance per process; it holds the application context, so no activity is kept alive by it.
 */
class DynamicBundleManager private constructor(private val appContext: Context) {

  companion object {
    @Volatile
    private var instance: DynamicBundleManager? = null

    fun getInstance(context: Context): DynamicBundleManager {
      return instance ?: synchronized(this) {
        instance ?: DynamicBundleManager(context.applicationContext).also { instance = it }
      }
    }
  }

  /**
   * Callbacks arrive on the main looper because every notification is posted through mainHandler.
   */
  interface BundleListener {
    fun onUpdated(bundleVersion: String)
    fun onFailed()
    fun onProgress(progress: Float)
  }

  /**
   * Joins the major, minor and patch entries of the React Native version map, so versions 0, 74
   * and 3 give "rn-0.74.3".
   */
  private val runtimeVersion =
    "rn-${listOf("major", "minor", "patch").joinToString(".") { ReactNativeVersion.VERSION.getValue(it).toString() }}"

  // The bundle host; the system property bundles.baseUrl points a run or a test at another one.
  private val latestJsonUrl =
    "${System.getProperty("bundles.baseUrl", "https://static.example")}/bundles/dev/$runtimeVersion/latest.json"
  /**
   * Ties both the preferences file and the cache directory to the React Native and app versions,
   * for example "rn-0.74.3-1.2.0", so a new native build starts with no cached bundle.
   */
  private val bundleKey = "$runtimeVersion-${getAppVersion()}"
  private val prefs = appContext.getSharedPreferences(
    "dynamic_bundle_prefs_$bundleKey",
    Context.MODE_PRIVATE,
  )
  private val bundleDir = File(appContext.cacheDir, "dynamic-bundles/$bundleKey")
  private val bundleFile = File(bundleDir, "index.android.bundle")
  private val lock = Any()
  /**
   * The lazy property's default getter would clash on the JVM with the private
   * getPackagedHermesVersion function, so the getter is renamed; the header is read at most once
   * per instance.
   */
  @get:JvmName("packagedHermesVersionOnce")
  private val packagedHermesVersion by lazy { readPackagedHermesVersion() }

  fun checkForUpdates() {
    // OTA updates only run in the debug app
    if (!isDebugBuild()) {
      return
    }

    val appVersion = getAppVersion()
    val cached = prefs.getString("dynamic_bundle_version", "none")
    Log.i(
      "DynamicBundle",
      "app=$appVersion cached=${cached ?: "none"} checking $latestJsonUrl",
    )

    // Returns at once; each call starts its own plain thread for the network work.
    Thread { checkForUpdate() }.start()
  }

  private fun checkForUpdate() {
    try {
      val url = URL(latestJsonUrl)
      val conn = url.openConnection() as HttpURLConnection
      conn.connectTimeout = 10000
      conn.readTimeout = 10000

      val text = conn.inputStream.bufferedReader().use { it.readText() }
      conn.disconnect()
      val json = JSONObject(text)

      // optString yields an empty string when the key is absent, so a missing nativeVersion never
      // equals a real versionName and the update is skipped.
      val bundleNativeVersion = json.optString("nativeVersion")
      val appVersion = getAppVersion()
      if (bundleNativeVersion != appVersion) {
        Log.i("DynamicBundle", "Native version mismatch: app=$appVersion, bundle=$bundleNativeVersion, skip update")
        return
      }

      val remoteBundleVersion = json.optString("bundleVersion")
      // An empty default means the first run always differs from any non-empty remote version.
      val cachedBundleVersion = prefs.getString("dynamic_bundle_version", "") ?: ""

      if (remoteBundleVersion == cachedBundleVersion) {
        Log.i("DynamicBundle", "Already on latest version: $remoteBundleVersion")
        return
      }

      val bundleUrl = json.optString("androidBundleUrl").takeIf { it.isNotEmpty() }
      if (bundleUrl == null) {
        Log.w("DynamicBundle", "Missing androidBundleUrl in latest.json")
        return
      }

      // Optional: an empty or absent androidAssetsUrl means the bundle alone is saved.
      val assetsUrl = json.optString("androidAssetsUrl").takeIf { it.isNotEmpty() }

      Log.i("DynamicBundle", "Downloading new bundle: $remoteBundleVersion")
      downloadBundle(bundleUrl, assetsUrl, remoteBundleVersion)
    } catch (e: Exception) {
      // Errors here are only logged; no failure callback is posted for this stage.
      Log.e("DynamicBundle", "Failed to fetch latest.json: ${e.message}")
    }
  }

  private fun downloadBundle(bundleUrl: String, assetsUrl: String?, version: String) {
    val tempFile = try {
      bundleDir.mkdirs()
      // The temp file sits in the same directory as the final bundle, which keeps the later rename
      // within one filesystem.
      File.createTempFile("index.android.", ".bundle.tmp", bundleDir)
    } catch (e: IOException) {
      Log.e("DynamicBundle", "Could not stage OTA bundle", e)
      postFailureNotification()
      return
    }

    try {
      val url = URL(bundleUrl)
      val conn = url.openConnection() as HttpURLConnection
      conn.connectTimeout = 30000
      conn.readTimeout = 60000

      val totalBytes = conn.contentLengthLong
      var downloadedBytes = 0L
      val input = conn.inputStream
      val buffer = ByteArray(8192)
      var bytesRead: Int

      input.use {
        FileOutputStream(tempFile).use { output ->
          while (input.read(buffer).also { bytesRead = it } != -1) {
            output.write(buffer, 0, bytesRead)
            downloadedBytes += bytesRead
            if (totalBytes > 0) {
              // The bundle fills the first half of the progress range: 3 MB of a 6 MB body reports
              // 0.25.
              val progress = (downloadedBytes.toFloat() / totalBytes) * 0.5f // bundle = 50%
              postProgressNotification(progress)
            }
          }
        }
      }

      conn.disconnect()

      // contentLengthLong is -1 when the length is unknown, so the size check runs only when the
      // server sent one.
      if (totalBytes >= 0 && downloadedBytes != totalBytes) {
        throw IOException("Incomplete OTA bundle download: expected $totalBytes bytes, received $downloadedBytes")
      }

      val verificationError = Hermesc.verify(tempFile, getPackagedHermesVersion())
      if (verificationError != null) {
        throw IOException("Rejected downloaded OTA bundle: $verificationError")
      }

      // Atomically rename temp to bundle
      synchronized(lock) {
        // Os.rename replaces bundleFile in one step, and holding lock keeps getCachedBundlePath
        // from verifying a half-replaced file.
        Os.rename(tempFile.absolutePath, bundleFile.absolutePath)
      }

      Log.i("DynamicBundle", "Bundle saved, downloading assets...")

      // Step 2: download assets zip (50% progress)
      if (assetsUrl != null) {
        downloadAssets(assetsUrl, bundleDir, bundleFile, version)
      } else {
        // No assets zip, save immediately
        saveUpdate(bundleFile.absolutePath, version)
      }
    } catch (e: Exception) {
      Log.e("DynamicBundle", "Bundle download failed: ${e.message}")
      tempFile.delete()
      postFailureNotification()
    }
  }

  private fun downloadAssets(url: String, bundleDir: File, bundleFile: File, version: String) {
    try {
      val assetsUrl = URL(url)
      val assetsConn = assetsUrl.openConnection() as HttpURLConnection
      assetsConn.connectTimeout = 30000
      assetsConn.readTimeout = 60000
      val assetsTotal = assetsConn.contentLengthLong
      var assetsDownloaded = 0L

      // Delete old assets before extracting
      val oldAssetsDir = File(bundleDir, "assets")
      // Clears the previous extraction so files dropped from the new zip do not linger.
      if (oldAssetsDir.exists()) oldAssetsDir.deleteRecursively()

      // Progress counts the compressed bytes read, the same unit as the content length.
      val input = object : FilterInputStream(assetsConn.inputStream) {
        // Counts bytes as they come off the connection, underneath the buffer and the
        // decompressor.
        override fun read(b: ByteArray, off: Int, len: Int) =
          super.read(b, off, len).also { if (it > 0) assetsDownloaded += it }
      }.buffered()
      ZipInputStream(input).use { zipIn ->
        var entry = zipIn.nextEntry
        while (entry != null) {
          if (!entry.isDirectory) {
            val destFile = File(bundleDir, entry.name)
            // Reject entries that would land outside the bundle directory
            if (!destFile.canonicalPath.startsWith(bundleDir.canonicalPath + File.separator)) {
              throw IOException("Zip entry outside bundle dir: ${entry.name}")
            }
            destFile.parentFile?.mkdirs()
            FileOutputStream(destFile).use { output ->
              val buf = ByteArray(8192)
              var n: Int
              while (zipIn.read(buf).also { n = it } != -1) {
                output.write(buf, 0, n)
                if (assetsTotal > 0) {
                  // Assets fill the second half: 1 MB read of a 4 MB zip reports 0.5 + 0.125 =
                  // 0.625.
                  val progress = 0.5f + (assetsDownloaded.toFloat() / assetsTotal) * 0.5f // assets = remaining 50%
                  postProgressNotification(progress)
                }
              }
            }
          }
          zipIn.closeEntry()
          entry = zipIn.nextEntry
        }
      }

      assetsConn.disconnect()
      Log.i("DynamicBundle", "Assets extracted")

      saveUpdate(bundleFile.absolutePath, version)
    } catch (e: Exception) {
      Log.e("DynamicBundle", "Assets download/extract failed: ${e.message}")
      // The renamed bundle is removed so a bundle without its assets is not picked up by path.
      bundleFile.delete()
      postFailureNotification()
    }
  }

  private fun saveUpdate(path: String, version: String) {
    // Shares lock with getCachedBundlePath so the version and path are written and read as a pair;
    // apply persists asynchronously.
    synchronized(lock) {
      prefs.edit()
        .putString("dynamic_bundle_version", version)
        .putString("dynamic_bundle_path", path)
        .apply()
    }
    Log.i("DynamicBundle", "✅ Bundle updated to $version, will take effect on next cold start")
    postUpdatedNotification(version)
  }

  private fun getAppVersion(): String {
    return try {
      // Any lookup failure, or a null versionName, yields "unknown".
      appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName ?: "unknown"
    } catch (e: Exception) {
      "unknown"
    }
  }

  /**
   * Returns null outside the debug package, when nothing is stored, when the stored path is not
   * this instance's bundleFile, or when Hermesc.verify reports an error.
   */
  fun getCachedBundlePath(): String? {
    if (!isDebugBuild()) return null
    return synchronized(lock) {
      val cachedPath = prefs.getString("dynamic_bundle_path", null) ?: return@synchronized null
      val validationError = when {
        File(cachedPath) != bundleFile -> "unexpected cache path"
        else -> Hermesc.verify(bundleFile, getPackagedHermesVersion())
      }
      if (validationError != null) {
        Log.w("DynamicBundle", "Ignoring cached OTA bundle: $validationError")
        // Both keys are cleared so later calls return null without verifying again.
        prefs.edit()
          .remove("dynamic_bundle_version")
          .remove("dynamic_bundle_path")
          .apply()
        null
      } else {
        cachedPath
      }
    }
  }

  private fun getPackagedHermesVersion(): Int? = packagedHermesVersion

  private fun isDebugBuild(): Boolean =
    appContext.packageName == "com.dorraria.gravity.debug"

  private fun readPackagedHermesVersion(): Int? =
    try {
      // ACCESS_BUFFER opens the asset for whole-buffer reads, and available() is passed as the
      // length to read the header from.
      appContext.assets.open("index.android.bundle", android.content.res.AssetManager.ACCESS_BUFFER)
        .use { input -> Hermesc.readHeaderVersion(input, input.available()) }
    } catch (e: IOException) {
      Log.w("DynamicBundle", "Could not determine packaged Hermes bytecode version", e)
      // A null version is still passed to Hermesc.verify as the expected value.
      null
    }

  fun addListener(listener: BundleListener): Boolean {
    return listeners.add(listener)
  }

  fun removeListener(listener: BundleListener): Boolean {
    return listeners.remove(listener)
  }

  private val listeners = mutableListOf<BundleListener>()
  private val mainHandler = Handler(Looper.getMainLooper())

  private fun postProgressNotification(progress: Float) {
    // Progress values range from 0 to 1 across the bundle and asset phases.
    mainHandler.post { notifyProgress(progress) }
  }

  private fun postUpdatedNotification(version: String) {
    mainHandler.post { notifyUpdated(version) }
  }

  private fun postFailureNotification() {
    mainHandler.post { notifyFailed() }
  }

  private fun notifyProgress(progress: Float) {
    listeners.forEach { it.onProgress(progress) }
  }

  private fun notifyUpdated(version: String) {
    listeners.forEach { it.onUpdated(version) }
  }

  private fun notifyFailed() {
    listeners.forEach { it.onFailed() }
  }
}
