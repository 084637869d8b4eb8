/*
 * Stand-in for the native editor core, which is not rebuilt here: Robolectric shadows for every external
 * function of Native and NativeSurface (robolectric.properties names them). Each call is recorded with its
 * arguments, in order, and printed as one line `engine: name(args)`. What a call returns is only what the
 * run that plays the core handed it through [NativeCore]; nothing is invented.
 */
package dev.editor.stubs

import android.view.Surface
import dev.editor.companion.Native
import dev.editor.composite.NativeSurface
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** What the core received, and what the run that plays the core hands back. */
object NativeCore {
    /** Each call as `name(args)`, in order. */
    val calls = CopyOnWriteArrayList<String>()

    /** The frame graph: header values, then three per frame; null while the core has no data. */
    @Volatile var frames: FloatArray? = null
    @Volatile var autofillFields = ""
    @Volatile var importCount = 0L
    @Volatile var lastError = ""

    fun reset() {
        calls.clear()
        frames = null
        autofillFields = ""
        importCount = 0L
        lastError = ""
    }

    /** The calls to [name], each as its argument list. */
    fun args(name: String): List<String> =
        calls.filter { it.startsWith("$name(") }.map { it.substring(name.length + 1, it.length - 1) }

    internal fun record(name: String, vararg args: Any?) {
        val line = name + args.joinToString(", ", "(", ")") {
            when (it) {
                is FloatArray -> it.contentToString()
                is Surface -> "Surface"
                else -> it.toString()
            }
        }
        calls += line
        println("engine: $line")
    }
}

@Implements(Native::class)
class ShadowNative {
    @Implementation fun start(manifest: String) = NativeCore.record("start", manifest)
    @Implementation fun importWebStorage(leveldbDir: String, persistDir: String): Long {
        NativeCore.record("importWebStorage", leveldbDir, persistDir)
        return NativeCore.importCount
    }
    @Implementation fun lastError(): String = NativeCore.lastError.also { NativeCore.record("lastError") }
    @Implementation fun frameGraph(out: FloatArray, budgetMs: Float): Int {
        NativeCore.record("frameGraph", budgetMs)
        val frames = NativeCore.frames ?: return -1
        frames.copyInto(out, 0, 0, minOf(frames.size, out.size))
        return (frames.size - 10) / 3
    }
    @Implementation fun setAppearance(appearance: String?) = NativeCore.record("setAppearance", appearance)
    @Implementation fun back() = NativeCore.record("back")
    @Implementation fun devEvent(name: String, fields: String) = NativeCore.record("devEvent", name, fields)
    @Implementation fun foreground() = NativeCore.record("foreground")
    @Implementation fun background() = NativeCore.record("background")
    @Implementation fun setUtcOffset(minutes: Long) = NativeCore.record("setUtcOffset", minutes)
    @Implementation fun setOnline(online: Boolean, quality: String) = NativeCore.record("setOnline", online, quality)
    @Implementation fun setLocation(status: String, latitude: Double, longitude: Double, accuracy: Double) =
        NativeCore.record("setLocation", status, latitude, longitude, accuracy)
    @Implementation fun gamepadAxes(deviceId: Int, axes: FloatArray) = NativeCore.record("gamepadAxes", deviceId, axes)
    @Implementation fun gamepadRemoved(deviceId: Int) = NativeCore.record("gamepadRemoved", deviceId)
    @Implementation fun setSafeArea(top: Double, right: Double, bottom: Double, left: Double, corner: Double) =
        NativeCore.record("setSafeArea", top, right, bottom, left, corner)
    @Implementation fun setCutouts(json: String) = NativeCore.record("setCutouts", json)
    @Implementation fun setGestureBand(bottom: Int) = NativeCore.record("setGestureBand", bottom)
    @Implementation fun keyboardHidden() = NativeCore.record("keyboardHidden")
    @Implementation fun textHandle(kind: Int, phase: Int, x: Double, y: Double) = NativeCore.record("textHandle", kind, phase, x, y)
    @Implementation fun textCommand(name: String, value: String?) = NativeCore.record("textCommand", name, value)
    @Implementation fun signInPageClosed() = NativeCore.record("signInPageClosed")
    @Implementation fun hostEvent(source: String, name: String, detail: String) = NativeCore.record("hostEvent", source, name, detail)
    @Implementation fun pick(value: String) = NativeCore.record("pick", value)
    @Implementation fun pickCancel() = NativeCore.record("pickCancel")
    @Implementation fun autofillFieldsJson(): String = NativeCore.autofillFields.also { NativeCore.record("autofillFieldsJson") }
    @Implementation fun autofill(index: Int, value: String) = NativeCore.record("autofill", index, value)
    @Implementation fun setServers(json: String) = NativeCore.record("setServers", json)
    @Implementation fun smoke(step: String) = NativeCore.record("smoke", step)
}

@Implements(NativeSurface::class)
class ShadowNativeSurface {
    @Implementation fun surfaceCreated(surface: Surface) = NativeCore.record("surfaceCreated", surface)
    @Implementation fun surfaceChanged(surface: Surface, width: Int, height: Int) =
        NativeCore.record("surfaceChanged", surface, width, height)
    @Implementation fun surfaceDestroyed() = NativeCore.record("surfaceDestroyed")
}
