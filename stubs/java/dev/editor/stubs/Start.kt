/*
 * The start: Android launching the app, played by Robolectric. `mvn -Pstart test` runs [run]: it creates,
 * starts and resumes MainActivity as the platform would, with the native core's stand-in (NativeCore),
 * hands it the launch extra enwrSmokeSteps from -Dsmoke, lets -Dseconds of clock time pass on the main
 * looper, and prints what the core receives and anything thrown.
 */
package dev.editor.stubs

import android.content.Intent
import android.os.Looper
import android.view.ViewRootImpl
import dev.editor.companion.MainActivity
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        try {
            launch(System.getProperty("smoke").orEmpty())
            idle((System.getProperty("seconds")?.toLongOrNull() ?: 10) * 1000)
        } catch (error: Throwable) {
            error.printStackTrace(System.out)
            throw error
        }
    }

    companion object {
        /** Launches MainActivity, with [smokeSteps] as its enwrSmokeSteps extra when not empty. */
        fun launch(smokeSteps: String = ""): ActivityController<MainActivity> {
            // Paused, frames come only as the clock moves: the frame graph asks for one every frame.
            ShadowChoreographer.setPaused(true)
            val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            if (smokeSteps.isNotEmpty()) intent.putExtra("enwrSmokeSteps", smokeSteps)
            return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also {
                // The window manager shows the window; left hidden, as Robolectric leaves it, it draws only once.
                (it.get().window.decorView.parent as ViewRootImpl).dispatchAppVisibility(true)
            }
        }

        /** Lets [ms] of clock time pass on the main looper, a frame at a time, as a device's would. */
        fun idle(ms: Long) {
            for (step in 0 until ms step FRAME_MS) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(minOf(FRAME_MS, ms - step)))
            }
        }

        private const val FRAME_MS = 16L
    }
}
