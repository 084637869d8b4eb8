package dev.editor.companion

import java.io.File
import java.io.IOException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Builds the launch manifest from the bundled one, adding this install's paths
 * and the device's metrics. Returns `null` when the bundled manifest can't be read.
 */
internal class LaunchManifest(
    private val assets: BundleAssets,
    private val filesDir: File,
    private val cacheDir: File,
    private val dataDir: File,
    private val keptValues: KeptValues,
) {
    @Throws(IOException::class, JSONException::class)
    fun build(device: DeviceInfo): JSONObject? {
        // A missing bundled manifest gives null. A malformed one throws JSONException when it is
        // parsed below.
        val manifest = try {
            assets.open("companion/manifest.json").bufferedReader().use { it.readText() }
        } catch (_: IOException) {
            return null
        }
        val json = JSONObject(manifest)

        // The bundled tree is unpacked into files, and unpacked again whenever
        // the manifest's build number differs from the one stamped beside it.
        val repo = File(filesDir, "companion")
        // Both a missing appUpdate and a missing build give the stamp "0".
        val stamp = json.optJSONObject("appUpdate")?.optLong("build")?.toString() ?: "0"
        File(repo, ".build").let { marker ->
            if (!marker.exists() || marker.readText() != stamp) {
                // The old tree is deleted first so files dropped from the bundle do not linger.
                // The stamp is written last, so an interrupted copy is redone.
                repo.deleteRecursively()
                copyAssets("companion", repo)
                marker.writeText(stamp)
            }
        }

        // Sizes go out in dp; `scale` is the density.
        val density = device.density.toDouble()
        json.put("repo", repo.absolutePath)
        json.put(
            "viewport",
            JSONObject()
                .put("width", device.widthPx / density)
                .put("height", device.heightPx / density),
        )
        json.put("scale", density)
        json.put("cacheDir", File(cacheDir, "asset-cache").absolutePath)
        json.put("shaderCacheDir", File(cacheDir, "shader-cache").absolutePath)
        json.put("locale", device.locale)
        // The first call may import WebView storage and can throw IOException.
        json.put("persistDir", keptValues.dir().absolutePath)

        // The display modes are sent only when the current one is known.
        device.displayMode?.let { mode ->
            json.put("displayMode", JSONArray(mode))
            json.put("displayModes", JSONArray().apply { device.displayModes.forEach { put(JSONArray(it)) } })
        }

        // Touch slop in dp, like the viewport.
        json.put("touchSlop", device.touchSlopPx / density)
        json.put("longPressMs", device.longPressMs)
        json.put("doubleTapMs", device.doubleTapMs)

        // Without a touchscreen, navigation goes by direction keys.
        if (!device.touchscreen) {
            json.put("directionalNavigation", true)
        }
        // storeDir is added only when the manifest already has a templateLibrary object.
        json.optJSONObject("templateLibrary")
            ?.put("storeDir", File(dataDir, "template-cache").absolutePath)
        return json
    }

    /** Copies the asset tree at [path] to [to]; a path without children is copied as a file. */
    @Throws(IOException::class)
    private fun copyAssets(path: String, to: File) {
        val children = assets.list(path)
        if (children.isEmpty()) {
            // Parent directories are created because a file can be reached before its directory
            // exists.
            to.parentFile?.mkdirs()
            assets.open(path).use { input -> to.outputStream().use { output -> input.copyTo(output) } }
        } else {
            to.mkdirs()
            for (child in children) copyAssets("$path/$child", File(to, child))
        }
    }
}
