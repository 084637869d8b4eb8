/*
 * Robolectric tests of the activity's side of Native.Host. Each test launches the activity through
 * the Launched base and calls host methods as the core would. Each host call is followed by idle,
 * which drains the main looper, before its effect is checked. The tests then look at views, popup
 * windows, started intents and the calls the stub core recorded. calls(name) yields one string per
 * recorded call with its arguments joined by ", ", which is what the expected lists spell out.
 */
package dev.editor.companion

import android.app.DatePickerDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.SurfaceTexture
import android.net.Uri
import android.os.Vibrator
import android.provider.Settings
import android.view.ActionMode
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets.Type
import android.view.WindowInsetsController
import android.view.WindowManager
import android.view.WindowManagerGlobal
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.FileProvider
import androidx.core.view.children
import com.sun.net.httpserver.HttpServer
import dev.editor.stubs.NativeCore
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

/**
 * xhdpi fixes the density at 2, so each dp the core sees is 2 px in the views.
 */
@Config(qualifiers = "xhdpi")
class HostTest : Launched() {
    /**
     * The content's children are, in order, the native SurfaceView that attachBelow puts at index
     * 0, the stage, and the frame graph at index 2.
     */
    private val stage get() = content.getChildAt(1)

    /**
     * Robolectric's nextStartedActivity removes the intent it returns, so successive calls walk
     * through the launches in order.
     */
    private fun started() = shadowOf(activity).nextStartedActivity

    /** FileProvider keeps the roots it first read in a static, and each test has a cache dir of its own. */
    @Before fun forgetFileProviderRoots() =
        FileProvider::class.java.getDeclaredField("sCache").run { isAccessible = true; (get(null) as HashMap<*, *>).clear() }

    /**
     * Only the newest notice stays on screen, in a single view, while every notice is logged under
     * the tag enwr; takeLast skips any lines logged during launch.
     */
    @Test fun noticeIsLoggedAndShownAcrossTheBottomInOneView() {
        launch()
        host.notice("first")
        host.notice("second")
        idle()
        val shown = content.children.filterIsInstance<TextView>().toList()
        assertEquals(listOf("second"), shown.map { it.text.toString() })
        assertEquals(Gravity.BOTTOM, (shown[0].layoutParams as FrameLayout.LayoutParams).gravity)
        assertEquals(listOf("first", "second"), ShadowLog.getLogsForTag("enwr").map { it.msg }.takeLast(2))
    }

    /** The selection handles: the popup windows that hold them. */
    private fun handles() = WindowManagerGlobal.getInstance().windowViews
        .filter { it.isShown && (it as? ViewGroup)?.getChildAt(0)?.javaClass?.simpleName == "HandleView" }

    /**
     * Reads the decor view's private floating ActionMode through reflection; null means no
     * selection toolbar is showing.
     */
    private val toolbar get() = activity.window.decorView.let { decor ->
        decor.javaClass.getDeclaredField("mFloatingActionMode").apply { isAccessible = true }.get(decor) as ActionMode?
    }

    @Test fun selectionShowsHandlesAndAToolbarWhoseItemsReachTheCore() {
        launch()
        val clipboard = activity.getSystemService(ClipboardManager::class.java)
        clipboard.setPrimaryClip(ClipData.newPlainText(null, "pasted"))
        // A selection with both start and end shows two handles and a toolbar offering cut, copy,
        // paste and select all.
        host.selection("""{"handle":"selection","start":[10,20,30],"end":[50,20,30],"selected":"abc","toolbar":true}""")
        idle()
        assertEquals(2, handles().size)
        val menu = toolbar!!.menu
        assertEquals(listOf(android.R.id.cut, android.R.id.copy, android.R.id.paste, android.R.id.selectAll),
            List(menu.size()) { menu.getItem(it).itemId })
        // Select all leaves the toolbar open, while paste closes it and carries the clipboard text
        // as the command's value.
        menu.performIdentifierAction(android.R.id.selectAll, 0)
        assertNotNull(toolbar)
        menu.performIdentifierAction(android.R.id.paste, 0)
        assertNull(toolbar)
        // Without end, cut still copies the selected text to the clipboard itself and reports cut
        // with no value.
        host.selection("""{"handle":"selection","start":[10,20,30],"selected":"abc","toolbar":true}""")
        idle()
        toolbar!!.menu.performIdentifierAction(android.R.id.cut, 0)
        assertEquals("abc", clipboard.primaryClip!!.getItemAt(0).text)
        host.selection("""{"handle":"insertion","start":[10,20,30],"toolbar":true}""")
        idle()
        // Closing the toolbar from the platform side is reported as toolbarClosed.
        toolbar!!.finish()
        assertEquals(listOf("selectAll, null", "paste, pasted", "cut, null", "toolbarClosed, null"), calls("textCommand"))
        // A drag reports the point on the line, not under the finger: 20 px right and 40 px down is 10 dp and 20 dp.
        val handle = (handles().single() as ViewGroup).getChildAt(0)
        // Press then drag on the single insertion handle: phase 0 for the press, 1 for the move,
        // and the raw 300,500 touch point does not appear in the reported values.
        for ((action, dx, dy) in listOf(Triple(MotionEvent.ACTION_DOWN, 0f, 0f), Triple(MotionEvent.ACTION_MOVE, 20f, 40f)))
            handle.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 300f + dx, 500f + dy, 0))
        assertEquals(listOf("0, 0, 10.0, 25.0", "0, 1, 20.0, 45.0"), calls("textHandle"))
        // Malformed JSON and an empty string both hide the handles and toolbar, and neither sends
        // a textCommand, so the count stays at the four above.
        for (hides in listOf("{", "")) {
            host.selection("""{"handle":"insertion","start":[10,20,30],"toolbar":true}""")
            idle()
            host.selection(hides)
            idle()
            assertEquals(listOf(0, null), listOf(handles().size, toolbar))
        }
        assertEquals(4, calls("textCommand").size)
    }

    /**
     * In leanBack, a touch anywhere reveals both bars at once, and they hide again once revealMs
     * has passed; idle(600) outlasts the 500 ms.
     */
    @Test fun systemBarsApplyTheModeAndLeanBackRevealsThemOnATouch() {
        launch()
        val controller = activity.window.insetsController!!
        val bars = Type.statusBars() or Type.navigationBars()
        fun visible() = controller.requestedVisibleTypes and bars
        fun lightIcons() = controller.systemBarsAppearance and WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS != 0
        host.systemBars("""{"mode":"leanBack","hideStatusBar":true,"hideNavigationBar":true,"revealMs":500,"played":true,"look":"light"}""")
        idle()
        assertEquals(listOf(0, true), listOf(visible(), lightIcons()))
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        assertEquals(bars, visible())
        idle(600)
        assertEquals(0, visible())
        // With hideStatusBar alone, immersiveSticky hides only the status bar and lets swipes
        // bring bars back transiently; here look light leaves the light-status flag clear.
        host.systemBars("""{"mode":"immersiveSticky","hideStatusBar":true,"look":"light"}""")
        idle()
        assertEquals(listOf(Type.navigationBars(), false), listOf(visible(), lightIcons()))
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, controller.systemBarsBehavior)
        // edgeToEdge shows both bars even though hideStatusBar is set.
        host.systemBars("""{"mode":"edgeToEdge","hideStatusBar":true}""")
        idle()
        assertEquals(bars, visible())
    }

    @Test fun keepScreenOnSetsAndClearsTheWindowFlag() {
        launch()
        fun flag() = activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        host.keepScreenOn(true)
        idle()
        assertEquals(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, flag())
        host.keepScreenOn(false)
        idle()
        assertEquals(0, flag())
    }

    /**
     * The secret survives destroying the activity and launching a new one, since SecretVault keeps
     * it in shared preferences.
     */
    @Test fun secretsAreKeptBeyondTheActivity() {
        launch()
        assertNull(host.secretGet("token"))
        assertTrue(host.secretSet("token", "t1"))
        controller.pause().stop().destroy()
        launch()
        assertEquals("t1", host.secretGet("token"))
        host.secretDelete("token")
        assertNull(host.secretGet("token"))
    }

    @Test fun signInOpensACustomTabAndReportsThePageClosed() {
        launch()
        // Backgrounding then resuming is how the activity notices that the tab has gone away.
        fun leaveAndComeBack() = controller.pause().stop().restart().start().resume()
        assertTrue(host.signInOpen("https://sign-in.test/"))
        idle()
        val tab = started()
        assertEquals(Uri.parse("https://sign-in.test/"), tab.data)
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION))
        leaveAndComeBack()
        assertEquals(1, calls("signInPageClosed").size)
        host.signInOpen("https://sign-in.test/")
        idle()
        // signInClose brings MainActivity forward with SINGLE_TOP instead of reporting, and the
        // later return does not count a second close.
        host.signInClose()
        idle()
        val forward = started()
        assertEquals(MainActivity::class.java.name, forward.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP, forward.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP)
        leaveAndComeBack()
        assertEquals(1, calls("signInPageClosed").size)
        // With activity checking on, the custom tab cannot be resolved, so the launch fails and
        // signInOpen reports the page closed at once.
        shadowOf(activity.application).checkActivities(true)
        host.signInOpen("https://sign-in.test/")
        idle()
        assertEquals(2, calls("signInPageClosed").size)
    }

    @Test fun hapticsPlayTheNamedFeedbackOrVibrate() {
        launch()
        // Named styles are played as the stage's haptic feedback: impactHeavy as LONG_PRESS and
        // notificationError as REJECT.
        for ((style, constant) in listOf("impactHeavy" to HapticFeedbackConstants.LONG_PRESS, "notificationError" to HapticFeedbackConstants.REJECT)) {
            host.haptic(style, 0.0)
            idle()
            assertEquals(constant, shadowOf(stage).lastHapticFeedbackPerformed())
        }
        // An unknown style falls back to the vibrator, and 0.4 ms arrives as a 1 ms vibration.
        host.haptic("buzz", 0.4)
        idle()
        assertEquals(1L, shadowOf(activity.getSystemService(Vibrator::class.java)).milliseconds)
    }

    @Test fun shareFileOffersTheWrittenFileThroughAChooser() {
        launch()
        // Leading path parts such as ../notes are dropped, so the bytes land in
        // cacheDir/shared/a.txt and are offered through the fileprovider authority with read
        // permission granted.
        assertTrue(host.shareFile("../notes/a.txt", "text/plain", "hi".toByteArray()))
        idle()
        val chooser = started()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(listOf("text/plain", Intent.FLAG_GRANT_READ_URI_PERMISSION), listOf(send.type, send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION))
        assertEquals("content://dev.editor.companion.fileprovider/shared/a.txt", send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java).toString())
        assertEquals("hi", File(activity.cacheDir, "shared/a.txt").readText())
        // A directory already at the target name makes the write fail, which shareFile reports as
        // false.
        File(activity.cacheDir, "shared/taken").mkdirs()
        assertFalse(host.shareFile("taken", "text/plain", ByteArray(1)))
    }

    /** The update states the core was sent, once the download thread has ended and what it posted has run. */
    private fun updateStates(): List<JSONObject> {
        // The download runs on a thread named companion-update; each such thread is joined for up
        // to 30 s, then idle runs what it posted, and each hostEvent is read as state followed by
        // a JSON object.
        Thread.getAllStackTraces().keys.filter { it.name == "companion-update" }.forEach { it.join(30_000) }
        idle()
        return calls("hostEvent").map { JSONObject(it.substringAfter("state, ")) }
    }

    @Test fun installUpdateAsksForPermissionThenDownloadsAndOpensTheInstaller() {
        launch()
        // Without permission to install packages, the first call stops at the permission state and
        // opens the unknown-sources settings screen.
        assertTrue(host.installUpdate("http://localhost:9/a.apk"))
        assertEquals("permission", updateStates().last().getString("state"))
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started().action)
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/a.apk") { it.sendResponseHeaders(200, 600_000); it.responseBody.use { out -> out.write(ByteArray(600_000)) } }
        // short.apk declares 1000 bytes but sends 10 before closing, so the download ends early.
        server.createContext("/short.apk") { it.sendResponseHeaders(200, 1000); it.responseBody.write(ByteArray(10)); it.close() }
        server.start()
        try {
            val base = "http://localhost:${server.address.port}"
            host.installUpdate("$base/a.apk")
            val states = updateStates()
            assertEquals("installing", states.last().getString("state"))
            // Exactly one downloading state arrives, for 600 000 bytes, with received somewhere
            // past 512 KiB and short of the end.
            val progress = states.single { it.getString("state") == "downloading" }
            assertEquals(600_000L, progress.getLong("total"))
            assertTrue(progress.getLong("received") in 524_288L until 600_000L)
            val installer = started()
            assertEquals(listOf(Intent.ACTION_VIEW, "application/vnd.android.package-archive"), listOf(installer.action, installer.type))
            assertEquals("content://dev.editor.companion.fileprovider/update", installer.data.toString().substringBeforeLast('/'))
            assertEquals(600_000L, File(activity.cacheDir, "companion-update.apk").length())
            // The dev events trace the download's steps in order, including the permission step
            // from the first call.
            assertEquals(listOf("permission", "start", "response", "progress", "done"), calls("devEvent").map { it.substringBefore(',') }
                .filter { it.startsWith("update.download.") }.map { it.removePrefix("update.download.") })
            for ((path, message) in listOf("missing.apk" to "the server answered 404", "short.apk" to "")) {
                host.installUpdate("$base/$path")
                val failed = updateStates().last()
                assertEquals("failed", failed.getString("state"))
                // A 404 is reported with its status in the message; the short body's message is
                // not checked.
                if (message.isNotEmpty()) assertEquals(message, failed.getString("message"))
            }
        } finally {
            server.stop(0)
        }
    }

    @Test fun pickersPickCancelAndSupersedeEachOther() {
        launch()
        host.picker("""{"kind":"datePicker","value":"2024-02-29"}""")
        idle()
        val date = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePicker months count from 0, so 2024-02-29 shows as month 1, and the chosen 2025, 0,
        // 5 comes back as pick(2025-01-05).
        assertEquals(listOf(2024, 1, 29), date.datePicker.run { listOf(year, month, dayOfMonth) })
        date.datePicker.updateDate(2025, 0, 5)
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val select = """{"kind":"select","value":"b","options":[{"value":"a","label":"A"},{"value":"b","label":""}]}"""
        host.picker(select)
        idle()
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // An empty label falls back to the option's value, and the current value b starts checked
        // at position 1.
        assertEquals(listOf("A", "b"), List(list.adapter.count) { list.adapter.getItem(it).toString() })
        assertEquals(1, list.checkedItemPosition)
        list.performItemClick(list, 0, 0)
        host.picker(select)
        idle()
        ShadowDialog.getLatestDialog().cancel()
        // A date picker with no value opens on today, and being replaced without a choice reports
        // nothing.
        host.picker("""{"kind":"datePicker"}""")
        idle()
        assertEquals(java.time.LocalDate.now().year, (ShadowDialog.getLatestDialog() as DatePickerDialog).datePicker.year)
        host.picker(select)
        // An empty request closes the showing picker, and neither this nor the replacement sends a
        // further pickCancel.
        host.picker("")
        idle(100)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(listOf("pick(2025-01-05)", "pick(a)", "pickCancel()"), NativeCore.calls.filter { it.startsWith("pick") })
    }

    @Test fun frameGraphShowsTheCoresFramesWhileResumed() {
        launch()
        // Child 2 is the frame graph; it stays gone while the stub core returns no frames.
        val graph = content.getChildAt(2) as FrameGraphView
        idle(600)
        assertEquals(View.GONE, graph.visibility)
        // Within 600 ms the graph polls the core, shows itself and renders its summary and
        // porthole lines from this array.
        NativeCore.frames = floatArrayOf(1f, 59.9f, 20.46f, 3f, 1f, 2f, 30.4f, 5f, Float.NaN, 2f, 8f, 4f, 0f, 10f, 9f, 1f)
        idle(600)
        assertEquals(View.VISIBLE, graph.visibility)
        assertEquals(listOf("59 fps max 20.5 over 3 skip 1", "3D 30 fps C 5 G -"), listOf(graph.summaryText, graph.portholeText))
        val lines = mutableMapOf<Int, List<Float>>()
        // Drawing into a canvas that records the last line batch per paint colour lets the test
        // find the skip mark by its colour.
        graph.draw(object : Canvas(Bitmap.createBitmap(graph.width, graph.height, Bitmap.Config.ARGB_8888)) {
            override fun drawLines(pts: FloatArray, offset: Int, count: Int, paint: Paint) {
                lines[paint.color] = pts.toList().subList(offset, offset + count)
            }
        })
        assertEquals(listOf(2, 1), listOf(graph.drawnBars, graph.drawnOver))
        // The newest frame was skipped: its mark fills the 2 dp strip under the bars.
        val skip = lines.getValue(0xFF_E0_40_FB.toInt())
        assertEquals(2 * graph.resources.displayMetrics.density, skip[3] - skip[1], 0.01f)
        NativeCore.frames = null
        idle(600)
        assertEquals(View.GONE, graph.visibility)
        // Once paused, the graph stops polling: 2 s of idle adds no frameGraph call.
        controller.pause()
        val polls = calls("frameGraph").size
        idle(2000)
        assertEquals(polls, calls("frameGraph").size)
    }

    @Test fun theNativeSurfaceIsHandedToTheCore() {
        launch()
        val fake = shadowOf(content.getChildAt(0) as SurfaceView).fakeSurfaceHolder
        // Delegation keeps the fake holder but hands out a real Surface, which is what the core's
        // surfaceCreated and surfaceChanged take.
        val holder = object : SurfaceHolder by fake {
            override fun getSurface() = Surface(SurfaceTexture(false))
        }
        fake.callbacks.forEach {
            it.surfaceCreated(holder)
            it.surfaceChanged(holder, 0, 640, 480)
            it.surfaceDestroyed(holder)
        }
        // Width and height are forwarded, while the pixel format is dropped.
        assertEquals(listOf("surfaceCreated(Surface)", "surfaceChanged(Surface, 640, 480)", "surfaceDestroyed()"),
            NativeCore.calls.filter { it.startsWith("surface") })
    }
}
