/*
 * Robolectric tests of how platform input reaches the core and how the activity answers: back
 * presses, gamepad axes, window insets and the keyboard, location, servers found over mDNS, and
 * autofill of the core's fields. Events are injected through the activity, the stage or
 * Robolectric shadows. The outcome is read from the stub core's recorded calls. The density is
 * fixed at 2, so pixel inputs show up halved where the core takes dp.
 */
package dev.editor.companion

import android.Manifest
import android.graphics.Rect
import android.hardware.input.InputManager
import android.hardware.input.InputManagerGlobal
import android.location.Location
import android.location.LocationManager
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.util.SparseArray
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.autofill.AutofillManager
import android.view.autofill.AutofillValue
import android.app.assist.AssistStructure
import android.text.InputType
import android.view.WindowInsets
import android.view.InsetsController
import android.widget.FrameLayout
import androidx.core.graphics.Insets
import androidx.core.view.DisplayCutoutCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsCompat.Type
import dev.editor.stubs.NativeCore
import java.net.InetAddress
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.InputDeviceBuilder
import org.robolectric.shadows.ShadowAutofillManager

@Config(qualifiers = "xhdpi")
class InputTest : Launched() {
    /**
     * Child 1 of the content is the stage, the view that carries insets, the keyboard lift and
     * autofill.
     */
    private val stage get() = content.getChildAt(1)

    @Test fun backGoesToTheCoreAndUnhandledBackToTheSystem() {
        launch()
        // The dispatcher press and the three back key events, each of them consumed, yield only
        // two back calls in all.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertTrue(activity.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0, 0, 0, 0, KeyEvent.FLAG_CANCELED)))
        assertTrue(activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A))
        // backUnhandled finishes the activity through a posted step, so isFinishing turns true
        // only after idle.
        host.backUnhandled()
        assertFalse(activity.isFinishing)
        idle()
        assertTrue(activity.isFinishing)
        assertEquals(2, calls("back").size)
    }

    @Test fun gamepadAxesGoOutsideTheirFlatRangeAndRemovalIsReported() {
        launch()
        val input = shadowOf(activity.getSystemService(InputManager::class.java))
        input.addInputDevice(InputDeviceBuilder.newBuilder().setId(5).setSources(InputDevice.SOURCE_JOYSTICK)
            .addMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK, -1f, 1f, 0.2f, 0f, 0f)
            .addMotionRange(MotionEvent.AXIS_Y, InputDevice.SOURCE_JOYSTICK, -1f, 1f, 0.2f, 0f, 0f).build())
        // X at 0.15 lies inside the 0.2 flat range and is sent as 0, Y at -0.5 passes, and the gas
        // axis lands at index 7 of the ten values.
        val coords = MotionEvent.PointerCoords().apply {
            setAxisValue(MotionEvent.AXIS_X, 0.15f)
            setAxisValue(MotionEvent.AXIS_Y, -0.5f)
            setAxisValue(MotionEvent.AXIS_GAS, 0.25f)
        }
        fun motion(source: Int) = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1,
            arrayOf(MotionEvent.PointerProperties()), arrayOf(coords), 0, 0, 1f, 1f, 5, 0, source, 0)
        val stick = motion(InputDevice.SOURCE_JOYSTICK).also { shadowOf(it).setDevice(InputDevice.getDevice(5)) }
        assertTrue(activity.dispatchGenericMotionEvent(stick))
        // The same event from a mouse source is not passed on as gamepad axes.
        activity.dispatchGenericMotionEvent(motion(InputDevice.SOURCE_MOUSE))
        // The platform's message to its device listeners that device 5 is gone (MSG_DEVICE_REMOVED).
        InputManagerGlobal::class.java.getDeclaredMethod("sendMessageToInputDeviceListenersLocked", Int::class.java, Int::class.java)
            .apply { isAccessible = true }.invoke(InputManagerGlobal.getInstance(), 2, 5)
        idle()
        assertEquals(listOf("5, [0.0, -0.5, 0.0, 0.0, 0.0, 0.0, 0.0, 0.25, 0.0, 0.0]"), calls("gamepadAxes"))
        assertEquals(listOf("5"), calls("gamepadRemoved"))
    }

    /**
     * Sends the stage fixed insets: 40 px of system bar and 60 px of gesture band at the bottom,
     * an optional top bar and keyboard, and a cutout 100 px wide at x 100 as tall as the top
     * inset.
     */
    private fun insets(top: Int = 0, ime: Int = 0, statusBars: Boolean = true) = WindowInsetsCompat.Builder()
        .setInsets(Type.systemBars(), Insets.of(0, top, 0, 40))
        .setVisible(Type.statusBars(), statusBars)
        .setInsets(Type.mandatorySystemGestures(), Insets.of(0, 0, 0, 60))
        .setInsets(Type.ime(), Insets.of(0, 0, 0, ime))
        .setVisible(Type.ime(), ime > 0)
        .setDisplayCutout(DisplayCutoutCompat(Rect(0, top, 0, 0), listOf(Rect(100, 0, 200, top))))
        .build().also { ViewCompat.dispatchApplyWindowInsets(stage, it) }

    @Test fun insetsGoToTheCoreInDpAndBarsComingBackAreHiddenAgain() {
        launch()
        // Bars hidden in immersive mode and then shown by the system are hidden again after
        // revealMs.
        host.systemBars("""{"mode":"immersive","hideStatusBar":true,"revealMs":1000}""")
        idle()
        val controller = activity.window.insetsController as InsetsController
        controller.show(WindowInsets.Type.statusBars())
        insets(top = 48)
        // At density 2 the 48 px top and 40 px bottom become 24 and 20 dp, and the cutout at x 100
        // with width 100 becomes 50 and 50.
        assertEquals("24.0, 0.0, 20.0, 0.0, 0.0", calls("setSafeArea").last())
        assertEquals("""[{"x":50,"y":0,"width":50,"height":24}]""", calls("setCutouts").last())
        // The gesture band is passed on in pixels, unconverted.
        assertEquals("60", calls("setGestureBand").last())
        val graph = content.getChildAt(2).layoutParams as FrameLayout.LayoutParams
        // The frame graph sits 8 px in from the left and 8 px below the 48 px top inset.
        assertEquals(listOf(8, 56), listOf(graph.leftMargin, graph.topMargin))
        // The bar is still shown at 900 ms and hidden by 1100 ms, around the 1000 ms revealMs.
        idle(900)
        assertTrue(controller.requestedVisibleTypes and WindowInsets.Type.statusBars() != 0)
        idle(200)
        assertEquals(0, controller.requestedVisibleTypes and WindowInsets.Type.statusBars())
    }

    @Test fun theStageLiftsTheCaretOverTheKeyboard() {
        launch()
        host.editing("[10, 100, 50, 20]")
        idle()
        // The keyboard top sits 200 px below the stage's top. Moving the caret rect 10 up lowers
        // the lift from 64 to 44 px, a change of 20 px, so its y is in dp at density 2.
        insets(ime = stage.height - 200)
        assertEquals(-64f, stage.translationY)
        // Ending editing drops the lift at once, even with the keyboard still up.
        host.editing("")
        idle()
        assertEquals(0f, stage.translationY, 0f)
        host.editing("[10, 90, 50, 20]")
        idle()
        assertEquals(-44f, stage.translationY)
        // Insets without the keyboard reset the lift and tell the core once that the keyboard is
        // hidden.
        insets()
        assertEquals(0f, stage.translationY, 0f)
        assertEquals(1, calls("keyboardHidden").size)
    }

    private val locations get() = shadowOf(activity.getSystemService(LocationManager::class.java))

    /**
     * With fused off and network and GPS on, fixes are taken from network, so the GPS fix is
     * ignored; two usesLocation calls still produce one pending report.
     */
    @Test fun locationIsAskedOnceAndFixesComeFromTheFirstEnabledProvider() {
        launch()
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        locations.setProviderEnabled(LocationManager.FUSED_PROVIDER, false)
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        host.usesLocation()
        host.usesLocation()
        idle()
        locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 9.0 })
        locations.simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 1.0; longitude = 2.0; accuracy = 3f })
        idle()
        assertEquals(listOf("pending, 0.0, 0.0, 0.0", "granted, 1.0, 2.0, 3.0"), calls("setLocation"))
    }

    @Test fun locationIsDeniedOrUnavailable() {
        launch()
        host.usesLocation()
        idle()
        val request = shadowOf(activity).lastRequestedPermission
        // Denying both permissions reports denied. A later grant of just the first permission,
        // with every provider off, reports unavailable.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(-1, -1))
        for (provider in listOf(LocationManager.FUSED_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER))
            locations.setProviderEnabled(provider, false)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0, -1))
        assertEquals(listOf("pending", "denied", "unavailable"), calls("setLocation").map { it.substringBefore(',') })
    }

    @Test fun serversFoundOverMdnsReachTheCore() {
        launch()
        val nsd = shadowOf(activity.getSystemService(NsdManager::class.java))
        // Listeners are looked up by the service type the activity browses for.
        fun listeners() = nsd.getDiscoveryListeners("_editor-server._tcp").orEmpty()
        fun found(name: String, vararg addresses: String) {
            val info = NsdServiceInfo().apply { serviceName = name; serviceType = "_editor-server._tcp" }
            listeners().single().onServiceFound(info)
            val updated = NsdServiceInfo().apply { port = 8080; hostAddresses = addresses.map { InetAddress.getByName(it) } }
            nsd.getServiceInfoCallbacks(info)!!.single().onServiceUpdated(updated)
        }
        // a has a link-local IPv6 and an IPv4 address but is listed by its IPv4 address. b, with
        // only IPv6, is listed bracketed and without its %1 scope. c repeats a's address and is
        // not listed twice.
        found("a", "fe80::1%1", "192.168.1.4")
        found("b", "fe80::2%1")
        found("c", "192.168.1.4")
        listeners().single().onServiceLost(NsdServiceInfo().apply { serviceName = "b" })
        assertEquals(JSONArray(listOf("http://192.168.1.4:8080")).toString(), calls("setServers").last())
        assertEquals(listOf("http://192.168.1.4:8080", "http://[${InetAddress.getByName("fe80::2").hostAddress}]:8080"), JSONArray(calls("setServers")[1]).let { a -> List(a.length()) { a.getString(it) } }.sorted())
        assertEquals(4, calls("setServers").size)
        // Pausing stops discovery, and after resuming, a permission result starts exactly one
        // listener again.
        controller.pause()
        assertTrue(listeners().isEmpty())
        controller.resume()
        activity.onRequestPermissionsResult(0, arrayOf(), intArrayOf())
        assertEquals(1, listeners().size)
    }

    @Test @Config(shadows = [Autofill::class]) fun theStageOffersTheCoresFieldsToAutofill() {
        launch()
        // The stub core's fields JSON: focus is an index into fields, and x, y, w, h give a
        // field's rectangle.
        NativeCore.autofillFields = """{"focus":1,"fields":[{"hint":"username","kind":"email","value":"a"},
            {"hint":"password","kind":"password","x":10,"y":20,"w":30,"h":40},{"kind":"text"}]}"""
        val structure = AssistStructure.ViewNodeBuilder()
        stage.onProvideAutofillVirtualStructure(structure, 0)
        val nodes = List(3) { structure.viewNode.getChildAt(it) }
        assertEquals(listOf("username"), nodes[0].autofillHints!!.toList())
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, nodes[1].inputType)
        // The password field is the one not marked sanitized, only the focused field is marked
        // focused, and the field with no hint is not important for autofill.
        assertEquals(listOf(true, false, true), nodes.map { it.isSanitized })
        assertEquals(listOf(false, true, false), nodes.map { it.isFocused })
        assertEquals(View.IMPORTANT_FOR_AUTOFILL_NO, nodes[2].importantForAutofill)
        // An autofilled value goes to the core with its field's index.
        stage.autofill(SparseArray<AutofillValue>().apply { put(0, AutofillValue.forText("me")) })
        assertEquals(listOf("0, me"), calls("autofill"))
        Autofill.events.clear()
        // Event 1 with focus 1 enters the field at its rectangle offset by the stage's screen
        // position. Event 2 reports its empty value as changed. Event 1, once nothing is focused,
        // exits the field entered before.
        host.autofillEvent(1)
        host.autofillEvent(2)
        idle()
        NativeCore.autofillFields = """{"focus":-1,"fields":[]}"""
        host.autofillEvent(1)
        idle()
        val at = IntArray(2).also { stage.getLocationOnScreen(it) }
        assertEquals(listOf("entered 1 ${Rect(at[0] + 10, at[1] + 20, at[0] + 40, at[1] + 60)}", "changed 1 ", "exited 1"), Autofill.events)
    }

    @Implements(AutofillManager::class)
    class Autofill : ShadowAutofillManager() {
        /**
         * Records each call into the shared events list instead of reaching the platform service.
         */
        @Implementation fun notifyViewEntered(view: View, id: Int, rect: Rect) { events += "entered $id $rect" }
        @Implementation fun notifyViewExited(view: View, id: Int) { events += "exited $id" }
        @Implementation fun notifyValueChanged(view: View, id: Int, value: AutofillValue) { events += "changed $id ${value.textValue}" }

        companion object { val events = mutableListOf<String>() }
    }
}
