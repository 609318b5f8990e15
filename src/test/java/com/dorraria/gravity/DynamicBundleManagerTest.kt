/*
 * Tests DynamicBundleManager's OTA update check against a StaticHost that serves files from a temp
 * folder and records requested paths. serve() writes the latest.json manifest, a bundle and an
 * assets zip. The manager is built for a wrapper context that reports the debug package, which
 * setUp installs with versionName 1.0.0. That version, with RN 0.79.0, names both the cache folder
 * and the preferences file the tests inspect. A listener records updated, failed and progress
 * events for the tests to await.
 */
package com.dorraria.gravity

import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageInfo
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StaticHost
import testsupport.await
import testsupport.resetStatics

@RunWith(RobolectricTestRunner::class)
class DynamicBundleManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val root = Files.createTempDirectory("host").toFile()
    /**
     * Folder and preferences names join the RN version with the installed versionName, here
     * rn-0.79.0 and 1.0.0.
     */
    private val bundleDir = File(app.cacheDir, "dynamic-bundles/rn-0.79.0-1.0.0")
    private val prefs = app.getSharedPreferences("dynamic_bundle_prefs_rn-0.79.0-1.0.0", Context.MODE_PRIVATE)
    private val events = mutableListOf<String>()
    private lateinit var host: StaticHost

    /** The debug app, which is the one that takes OTA bundles. */
    private val debugApp = object : ContextWrapper(app) {
        // getApplicationContext returns the wrapper itself, so the debug package name holds even
        // if the manager asks for the application context.
        override fun getPackageName() = "com.dorraria.gravity.debug"
        override fun getApplicationContext() = this
    }

    @Before
    fun setUp() {
        resetStatics(DynamicBundleManager::class.java)
        // Lets the manager read versionName 1.0.0 for the debug package.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.dorraria.gravity.debug"
            versionName = "1.0.0"
        })
        host = StaticHost(root)
        System.setProperty("bundles.baseUrl", host.url().trimEnd('/'))
    }

    @After
    fun tearDown() = host.close()

    private fun hermes(version: Int) =
        ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN).putLong(0x1F1903C103BC1FC6L).putInt(version).array()

    /**
     * JSONObject.put with a null value removes the key, so withBundle = false leaves
     * androidBundleUrl out of the manifest.
     */
    private fun latest(version: String = "2", native: String = "1.0.0", withBundle: Boolean = true) =
        JSONObject().put("bundleVersion", version).put("nativeVersion", native)
            .put("androidBundleUrl", if (withBundle) host.url() + "index.android.bundle" else null)
            .put("androidAssetsUrl", host.url() + "assets.zip").toString()

    private fun serve(latest: String, bundle: ByteArray = hermes(96), zipEntry: String = "assets/img.png") {
        // This is the manifest path the manager requests, as the skip test asserts.
        File(root, "bundles/dev/rn-0.79.0").mkdirs()
        File(root, "bundles/dev/rn-0.79.0/latest.json").writeText(latest)
        File(root, "index.android.bundle").writeBytes(bundle)
        ZipOutputStream(File(root, "assets.zip").outputStream()).use {
            it.putNextEntry(ZipEntry(zipEntry))
            it.write(byteArrayOf(1, 2, 3))
        }
    }

    /**
     * Each call adds a further listener, so a second call in one test would record each event
     * twice.
     */
    private fun manager(context: Context = debugApp) = DynamicBundleManager.getInstance(context).apply {
        addListener(object : DynamicBundleManager.BundleListener {
            override fun onUpdated(bundleVersion: String) { events += "updated:$bundleVersion" }
            override fun onFailed() { events += "failed" }
            override fun onProgress(progress: Float) { events += "progress" }
        })
    }

    @Test
    fun newerBundleDownloadsBundleAndAssets() {
        serve(latest())
        val manager = manager()
        manager.checkForUpdates()
        await { "updated:2" in events }
        assertTrue("progress" in events)
        assertEquals("2", prefs.getString("dynamic_bundle_version", null))
        assertEquals(File(bundleDir, "index.android.bundle").path, manager.getCachedBundlePath())
        // The zip's three-byte entry is unpacked under the bundle folder.
        assertEquals(3L, File(bundleDir, "assets/img.png").length())
    }

    @Test
    fun releasePackageDoesNothing() {
        serve(latest())
        val manager = manager(app)
        manager.checkForUpdates()
        // Nothing should happen here, so there is no event to await; the sleep gives a request
        // time to show up.
        Thread.sleep(300)
        assertEquals(emptyList<String>(), host.requested())
        assertNull(manager.getCachedBundlePath())
    }

    @Test
    fun skipsOnOtherNativeVersionSameBundleVersionOrNoBundleUrl() {
        val manager = manager()
        // With version "3" stored, the cases are: native 0.9.0 against 1.0.0, a bundle version
        // equal to the stored one, and no bundle URL. Each must stop after the manifest.
        prefs.edit().putString("dynamic_bundle_version", "3").commit()
        for (json in listOf(latest(native = "0.9.0"), latest(version = "3"), latest(withBundle = false))) {
            serve(json)
            host.requested().clear()
            manager.checkForUpdates()
            await { host.requested().isNotEmpty() }
            // Waits a little after the manifest so that any follow-up download would be recorded
            // before the assert.
            Thread.sleep(200)
            assertEquals(listOf("/bundles/dev/rn-0.79.0/latest.json"), host.requested())
        }
    }

    @Test
    fun bundleOfAnotherHermesVersionIsRejected() {
        // The bundle is version 95, so the check fails and neither a path nor the file is kept.
        serve(latest(), bundle = hermes(95))
        val manager = manager()
        manager.checkForUpdates()
        await { "failed" in events }
        assertNull(manager.getCachedBundlePath())
        assertFalse(File(bundleDir, "index.android.bundle").exists())
    }

    @Test
    fun zipEntryLeavingTheFolderIsRejected() {
        // Relative to the bundle folder, "../evil.txt" resolves into its parent, which is why that
        // parent is checked for the file.
        serve(latest(), zipEntry = "../evil.txt")
        val manager = manager()
        manager.checkForUpdates()
        await { "failed" in events }
        assertNull(manager.getCachedBundlePath())
        assertFalse(File(bundleDir.parentFile, "evil.txt").exists())
    }

    @Test
    fun cachedPathFailingVerificationIsCleared() {
        // A stored path whose file is not Hermes bytecode makes getCachedBundlePath return null
        // and clear both stored keys.
        val bundle = File(bundleDir, "index.android.bundle").apply { parentFile!!.mkdirs(); writeText("not bytecode") }
        prefs.edit().putString("dynamic_bundle_version", "2").putString("dynamic_bundle_path", bundle.path).commit()
        assertNull(manager().getCachedBundlePath())
        assertFalse(prefs.contains("dynamic_bundle_version") || prefs.contains("dynamic_bundle_path"))
    }
}
