package dev.editor.companion

import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.AssetManager
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.view.children
import dev.editor.stubs.NativeCore
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream
import java.util.TimeZone
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowArscAssetManager14
import org.robolectric.shadows.ShadowNetworkCapabilities

class LaunchTest : Launched() {
    /**
     * The manifest is the one argument of the single start call, parsed as JSON; the bundle's
     * build number is written to companion/.build next to the unpacked files.
     */
    @Test fun startsTheCoreWithTheLaunchManifest() {
        val files = launch().filesDir
        val json = JSONObject(calls("start").single())
        assertEquals(File(files, "companion").path, json.getString("repo"))
        assertEquals("3", File(files, "companion/.build").readText())
        assertTrue(File(files, "companion/templates/index.json").isFile)
        assertEquals(320.0, json.getJSONObject("viewport").getDouble("width"), 0.0)
        assertEquals(16.0, json.getDouble("touchSlop"), 0.0)
        assertEquals(File(files, "persist").path, json.getString("persistDir"))
        assertTrue(json.getJSONObject("templateLibrary").getString("storeDir").endsWith("template-cache"))
        // These keys are checked only for presence, since their values come from the device
        // Robolectric sets up.
        for (key in listOf("scale", "cacheDir", "shaderCacheDir", "locale", "longPressMs", "doubleTapMs", "displayMode"))
            assertTrue(key, json.has(key))
        // With a touchscreen the key is left out rather than set to false.
        assertFalse(json.has("directionalNavigation"))
    }

    @Test fun withoutATouchscreenNavigationGoesByDirection() {
        // Turning the touchscreen feature off must add directionalNavigation as true.
        shadowOf(RuntimeEnvironment.getApplication().packageManager)
            .setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, false)
        launch()
        assertTrue(JSONObject(calls("start").single()).getBoolean("directionalNavigation"))
    }
    @Test fun webStorageIsCarriedOnceAndAFailedImportIsTriedAgain() {
        val leveldb = File(RuntimeEnvironment.getApplication().dataDir, "app_webview/Default/Local Storage/leveldb")
        leveldb.mkdirs()
        // A negative count counts as a failed import: the core's lastError is read and no
        // .imported marker is written, so the next launch imports again.
        NativeCore.importCount = -1
        NativeCore.lastError = "locked"
        launch()
        NativeCore.importCount = 4
        launch()
        launch()
        val persist = File(activity.filesDir, "persist")
        // Two imports: the failed one and the one returning 4. The third launch finds the marker
        // and skips the import.
        assertEquals(List(2) { "${leveldb.path}, ${persist.path}" }, calls("importWebStorage"))
        assertEquals(1, calls("lastError").size)
        assertTrue(File(persist, ".imported").exists())
    }

    /**
     * NoBundle makes every asset open throw, so the bundle looks missing to the activity.
     */
    @Test @Config(shadows = [NoBundle::class]) fun aMissingBundleStartsNothingAndSaysSo() {
        launch()
        idle()
        assertTrue(calls("start").isEmpty())
        val notice = content.children.last() as TextView
        assertEquals("The bundled template is missing: run pnpm companion:native-android", notice.text)
        // The notice is the last child of the content frame, pinned to its bottom.
        assertEquals(Gravity.BOTTOM, (notice.layoutParams as FrameLayout.LayoutParams).gravity)
    }

    @Implements(AssetManager::class)
    class NoBundle : ShadowArscAssetManager14() {
        @Implementation fun open(path: String): InputStream = throw FileNotFoundException(path)
    }

    @Test fun startupEventsReachTheCoreAndTheSplashWaitsSixSecondsAtMost() {
        launch()
        idle(5_900)
        // Each devEvent argument string is "name, fieldsJson", so the text before the first comma
        // is the event name.
        assertEquals(listOf("startup.activity", "startup.kotlinManifest"), calls("devEvent").map { it.substringBefore(',') })
        idle(200)
        val released = JSONObject(calls("devEvent").last().substringAfter(", "))
        assertFalse(released.getBoolean("firstFrame"))
        // No first frame ever arrives, so the splash is released by the timeout: 5,900 ms plus 200
        // ms in 16 ms steps puts the release between 6,000 and 6,100 ms.
        assertTrue(released.getLong("ms") in 6_000..6_100)
        assertTrue(JSONObject(calls("devEvent")[1].substringAfter(", ")).getBoolean("ok"))
    }

    @Test fun theSplashIsReleasedAtTheCoresFirstFrame() {
        launch()
        idle(1_000)
        // Calling firstFrame on the host one second in must release the splash before the timeout,
        // with firstFrame true.
        host.firstFrame()
        idle(50)
        assertTrue(JSONObject(calls("devEvent").last().substringAfter(", ")).getBoolean("firstFrame"))
    }

    @Test fun aSinkThatThrowsNeverBreaksTheCaller() {
        val sink = DevEvents.sink
        // The test passes only if emit swallows the sink's exception. The finally restores the
        // sink so later tests keep it.
        DevEvents.sink = { _, _ -> throw IllegalStateException() }
        try {
            DevEvents.emit("x")
        } finally {
            DevEvents.sink = sink
        }
    }

    @Test fun theUtcOffsetGoesOnCreateAndEveryResume() {
        val zone = TimeZone.getDefault()
        // Asia/Kolkata is UTC+5:30, which is 330 minutes.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"))
        try {
            launch()
            // setup resumes once and this resumes again, so onCreate plus two resumes gives three
            // calls.
            controller.pause().resume()
        } finally {
            TimeZone.setDefault(zone)
        }
        assertEquals(List(3) { "330" }, calls("setUtcOffset"))
    }

    @Test fun connectivityIsReportedAtStartAndOnEveryChange() {
        launch()
        val manager = activity.getSystemService(ConnectivityManager::class.java)
        val callback = shadowOf(manager).networkCallbacks.single()
        // 1,499 kbps is reported as slow and 1,500 as fast. Both networks are validated, so both
        // count as online.
        for (kbps in listOf(1_499, 1_500)) {
            val caps = ShadowNetworkCapabilities.newInstance()
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            shadowOf(caps).setLinkDownstreamBandwidthKbps(kbps)
            callback.onCapabilitiesChanged(manager.activeNetwork!!, caps)
        }
        callback.onLost(manager.activeNetwork!!)
        // The first entry is the report at start, before any callback ran.
        assertEquals(listOf("false, offline", "true, slow", "true, fast", "false, offline"), calls("setOnline"))
    }

    @Test fun appearanceFollowsTheNightMode() {
        launch()
        val night = Configuration(activity.resources.configuration)
        night.uiMode = Configuration.UI_MODE_NIGHT_YES or Configuration.UI_MODE_TYPE_NORMAL
        // Night mode must make the core's appearance dark, after light at launch.
        controller.configurationChange(night)
        night.uiMode = Configuration.UI_MODE_TYPE_NORMAL
        // A uiMode with no night bits gives no appearance at all.
        assertNull(Appearance.of(night))
        assertEquals(listOf("light", "dark"), listOf(calls("setAppearance").first(), calls("setAppearance").last()))
    }

    @Test fun foregroundAndBackgroundFollowTheActivityNativeHolds() {
        val first = launch()
        // Stopping the first activity sends background and restarting it sends foreground. The
        // second launch and finishing the first add no further calls.
        controller.pause().stop()
        controller.restart().resume()
        val second = launch()
        first.finish()
        idle()
        assertEquals(1, calls("foreground").size)
        assertEquals(1, calls("background").size)
        // The host passes to the newest activity, and only that activity's destroy clears it.
        assertSame(second, Native.host)
        controller.pause().stop().destroy()
        assertNull(Native.host)
    }

    @Test fun smokeStepsRunAtTheirTimesFromLaunchAndNewIntents() {
        // A step with "at" runs that many seconds after launch; the step without "at" is not due
        // by 1,050 ms.
        launch("""[{"at":1,"n":1},{"n":2}]""")
        idle(1_050)
        assertEquals(listOf("""{"at":1,"n":1}"""), calls("smoke"))
        // A new intent adds its steps. The malformed one after it is dropped without throwing.
        controller.newIntent(Intent(activity, MainActivity::class.java).putExtra("enwrSmokeSteps", """[{"at":0.5}]"""))
        controller.newIntent(Intent().putExtra("enwrSmokeSteps", "[{"))
        idle(4_000)
        assertEquals(listOf("""{"at":1,"n":1}""", """{"at":0.5}""", """{"n":2}"""), calls("smoke"))
    }
}


class LaunchRulesTest : Launched() {
    /** A bundle held in memory, as assets. */
    class Bundle(vararg files: Pair<String, String>) : BundleAssets {
        /**
         * Paths are full asset paths such as companion/a/x. Tests edit this map between builds.
         */
        val files = mutableMapOf(*files)
        override fun open(path: String) = files[path]?.byteInputStream() ?: throw FileNotFoundException(path)
        override fun list(path: String) =
            files.keys.filter { it.startsWith("$path/") }.map { it.removePrefix("$path/").substringBefore('/') }.distinct()
    }

    private val dir = RuntimeEnvironment.getApplication().filesDir
    /**
     * The 100-pixel width at scale 2 gives the 50-point viewport width checked below.
     */
    private fun build(bundle: Bundle) = LaunchManifest(bundle, dir, dir, dir, KeptValues(dir, dir, JniBridge))
        .build(DeviceInfo(100, 200, 2f, "en", 8))

    @Test fun theBundleIsUnpackedAgainOnlyForAnotherBuild() {
        val bundle = Bundle("companion/manifest.json" to """{"appUpdate":{"build":1}}""", "companion/a/x" to "a")
        build(bundle)
        bundle.files.remove("companion/a/x")
        bundle.files["companion/b"] = "b"
        // Same build number, 1, as before: nothing is unpacked again, so the removed a/x stays on
        // disk.
        build(bundle)
        assertTrue(File(dir, "companion/a/x").exists())
        bundle.files["companion/manifest.json"] = "{}"
        // "{}" has no appUpdate build, which reads as 0. The changed build clears companion before
        // unpacking, which removes a/x and writes b.
        val json = build(bundle)!!
        assertFalse(File(dir, "companion/a/x").exists())
        assertEquals("b", File(dir, "companion/b").readText())
        assertEquals("0", File(dir, "companion/.build").readText())
        assertEquals(50.0, json.getJSONObject("viewport").getDouble("width"), 0.0)
        // Without those manifest entries the start JSON leaves these keys out.
        assertFalse(json.has("templateLibrary") || json.has("displayMode") || json.has("displayModes"))
    }

    @Test fun aMissingManifestGivesNullAndAMalformedOneThrows() {
        // No companion/manifest.json gives null, while a manifest that does not parse lets the
        // JSONException through.
        assertNull(build(Bundle()))
        assertThrows(JSONException::class.java) { build(Bundle("companion/manifest.json" to "{")) }
    }
}
