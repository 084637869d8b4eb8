package dev.editor.companion

import android.view.MotionEvent

/** Log tag. */
private const val TAG = "enwr"

/** Controller axes read from joystick motion events. */
private val PAD_AXES = intArrayOf(
    MotionEvent.AXIS_X,
    MotionEvent.AXIS_Y,
    // Right stick.
    MotionEvent.AXIS_Z,
    MotionEvent.AXIS_RZ,
    // Triggers.
    MotionEvent.AXIS_LTRIGGER,
    MotionEvent.AXIS_RTRIGGER,
    MotionEvent.AXIS_BRAKE,
    MotionEvent.AXIS_GAS,
    // D-pad.
    MotionEvent.AXIS_HAT_X,
    MotionEvent.AXIS_HAT_Y,
)

private const val LOCATION_REQUEST = 7
/**
 * A DNS-SD service type in the _name._tcp form.
 */
private const val SERVER_SERVICE_TYPE = "_editor-server._tcp"
/**
 * The permission is named by its full string.
 */
private const val ACCESS_LOCAL_NETWORK = "android.permission.ACCESS_LOCAL_NETWORK"

/** Longest time the splash is held, in ms. */
private const val SPLASH_MAX_MS = 6_000L

private const val AUTOFILL_FOCUS = 1
private const val AUTOFILL_VALUE = 2
