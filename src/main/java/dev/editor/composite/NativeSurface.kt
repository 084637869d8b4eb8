package dev.editor.composite

import android.app.Activity
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.ViewGroup

/** A surface that the native core draws into, under the stage. */
object NativeSurface {
    /** Puts the surface under the stage, full size, and hands its Surface to the core as it changes. */
    fun attachBelow(content: ViewGroup, activity: Activity) {
        val view = SurfaceView(activity)
        view.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) = NativeSurface.surfaceCreated(holder.surface)
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) =
                NativeSurface.surfaceChanged(holder.surface, width, height)
            override fun surfaceDestroyed(holder: SurfaceHolder) = NativeSurface.surfaceDestroyed()
        })
        content.addView(view, 0, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    external fun surfaceCreated(surface: Surface)
    external fun surfaceChanged(surface: Surface, width: Int, height: Int)
    external fun surfaceDestroyed()
}
