package dev.editor.companion

import android.view.ViewGroup
import dev.editor.stubs.NativeCore
import dev.editor.stubs.Start
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

/** Tests that start MainActivity as the start command does, with the core's stand-in. */
@RunWith(RobolectricTestRunner::class)
abstract class Launched {
    lateinit var controller: ActivityController<MainActivity>
    val activity get() = controller.get()
    val host get() = Native.host!!

    /** GameActivity's content view: the native surface, the stage and what lies over it. */
    val content get() = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup

    @Before fun resetCore() = NativeCore.reset()

    fun launch(smokeSteps: String = "") = Start.launch(smokeSteps).also { controller = it }.get()

    fun idle(ms: Long = 16) = Start.idle(ms)

    /** The arguments of each call the core received under [name]. */
    fun calls(name: String) = NativeCore.args(name)
}
