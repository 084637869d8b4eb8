/*
 * Draws native text-selection chrome over the stage view from a JSON state string: an insertion
 * handle or start and end handles, a floating cut, copy, paste and select-all toolbar, and a
 * magnifier. It sends user interaction back through callbacks. update parses the state and calls
 * layout, which places or hides each piece. A null or detached stage, or a missing state, hides
 * everything. JSON positions are in dp and are multiplied by display density on the way in. Handle
 * drag coordinates are divided back by density on the way out.
 */
package dev.editor.companion

import android.app.Activity
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.TypedValue
import android.view.ActionMode
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.Magnifier
import android.widget.PopupWindow
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

/**
 * Native selection handles, floating toolbar and magnifier shown over the
 * editor view. They hold no editor state of their own: handle drags are sent
 * through [handle] and toolbar actions through [command].
 */
class TextSelectionChrome(
    private val activity: Activity,
    private val stage: () -> View?,
    private val handle: (kind: Int, phase: Int, x: Double, y: Double) -> Unit,
    private val command: (name: String, value: String?) -> Unit,
) {
    /**
     * Indexed by INSERTION, START and END. Each HandleView is created on first show and then
     * reused.
     */
    private val handles = arrayOfNulls<HandleView>(3)
    /**
     * Last parsed state, where null means nothing is shown. The toolbar callback and fill read it
     * at click and rebuild time, not when it was set.
     */
    private var state: JSONObject? = null
    private var mode: ActionMode? = null
    private var magnifier: Magnifier? = null
    /**
     * Raised only while showToolbar finishes the mode itself, so onDestroyActionMode can tell this
     * close from one started by the user or the system.
     */
    private var closing = false

    fun update(json: String) {
        // An empty string and malformed JSON both give null, so layout hides all chrome instead of
        // throwing.
        state = json.takeIf { it.isNotEmpty() }?.let {
            runCatching { JSONObject(it) }.getOrNull()
        }
        layout()
    }

    /**
     * Goes through the normal layout path with a null state, hiding handles, toolbar and
     * magnifier.
     */
    fun dismiss() = update("")

    /**
     * Can be called on its own to reposition after the stage moves, reusing the last state.
     */
    fun layout() {
        val root = stage()
        val s = state
        if (root == null || s == null || !root.isAttachedToWindow) {
            handles.forEach { it?.hide() }
            showToolbar(null, false)
            showMagnifier(null, null)
            return
        }
        // "insertion" shows only the caret handle, and "selection" shows both ends. Any other
        // value, or null, hides all three. The insertion handle reuses the start point.
        val handle = s.optNullableString("handle")
        val start = s.optJSONArray("start")
        val end = s.optJSONArray("end")
        placeHandle(root, INSERTION, handle == "insertion", start)
        placeHandle(root, START, handle == "selection", start)
        placeHandle(root, END, handle == "selection", end)
        showToolbar(root, s.optBoolean("toolbar"))
        showMagnifier(root, s.optJSONArray("magnifier"))
    }

    private fun placeHandle(
        root: View,
        kind: Int,
        visible: Boolean,
        point: JSONArray?,
    ) {
        if (!visible || point == null) {
            handles[kind]?.hide()
            return
        }
        // If the theme yields no drawable for this kind, no view is created and the handle is
        // skipped.
        val view = handles[kind] ?: drawableFor(kind)?.let {
            HandleView(kind, it).also { created -> handles[kind] = created }
        } ?: return
        // The point is [hotspot x, line top, line bottom] in dp. For example, [100, 20, 40] at
        // density 2 becomes 200, 40 and 80 px.
        view.place(
            root,
            (point.optDouble(0) * density).toFloat(),
            (point.optDouble(1) * density).toFloat(),
            (point.optDouble(2) * density).toFloat(),
        )
    }

    private fun drawableFor(kind: Int): Drawable? {
        val attr = when (kind) {
            START -> android.R.attr.textSelectHandleLeft
            END -> android.R.attr.textSelectHandleRight
            else -> android.R.attr.textSelectHandle
        }
        val typed = TypedValue()
        // A missing attribute, or one resolving to no resource id, yields null.
        if (!activity.theme.resolveAttribute(attr, typed, true)) return null
        if (typed.resourceId == 0) return null
        return activity.getDrawable(typed.resourceId)
    }

    private fun showToolbar(root: View?, wanted: Boolean) {
        val current = mode
        if (!wanted || root == null) {
            if (current != null) {
                // closing suppresses the toolbarClosed command that onDestroyActionMode would
                // otherwise send for this close.
                closing = true
                current.finish()
                closing = false
                mode = null
            }
            return
        }
        if (current == null) {
            mode = root.startActionMode(toolbar, ActionMode.TYPE_FLOATING)
        } else {
            // invalidate reruns onPrepareActionMode to rebuild the menu from the current state.
            // invalidateContentRect re-queries onGetContentRect for the new anchor.
            current.invalidate()
            current.invalidateContentRect()
        }
    }

    /**
     * Callback2 supplies onGetContentRect, which anchors the floating toolbar to the selection
     * rect rather than the whole view.
     */
    private val toolbar = object : ActionMode.Callback2() {
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            mode.title = null
            mode.subtitle = null
            mode.setTitleOptionalHint(true)
            fill(menu)
            return true
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            menu.clear()
            fill(menu)
            return true
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            val s = state ?: return false
            when (item.itemId) {
                // The text from the state goes to the clipboard here, and the deletion is left to
                // the editor through the command. An empty "selected" copies nothing.
                android.R.id.cut -> { copy(s.optString("selected")); command("cut", null) }
                android.R.id.copy -> { copy(s.optString("selected")); command("copied", null) }
                // The clipboard text is sent as the command value. With no usable clip text
                // nothing is sent, but the toolbar still closes.
                android.R.id.paste -> clipText()?.let { command("paste", it) }
                // Returns before the close below, so the toolbar stays up and is refreshed by the
                // next update.
                android.R.id.selectAll -> {
                    command("selectAll", null)
                    return true
                }
                else -> return false
            }
            // Close the toolbar once the command has been sent.
            showToolbar(null, false)
            return true
        }

        override fun onDestroyActionMode(mode: ActionMode) {
            // Only the current mode's destroy clears it, so a stale mode cannot wipe a newer one.
            if (this@TextSelectionChrome.mode === mode) {
                this@TextSelectionChrome.mode = null
                if (!closing) command("toolbarClosed", null)
            }
        }

        override fun onGetContentRect(mode: ActionMode, view: View, outRect: Rect) {
            val rect = state?.optJSONArray("content")
            // Without a "content" rect the toolbar anchors to the whole stage view.
            if (rect == null) {
                outRect.set(0, 0, view.width, view.height)
                return
            }
            // content is [x, y, width, height] in dp. For [10, 20, 0, 15] at density 2: left 20,
            // top 40, right max(20, 21) = 21, bottom 70. The coercion keeps a zero-width caret
            // rect one pixel wide.
            val scale = density.toDouble()
            val x = rect.optDouble(0) * scale
            val y = rect.optDouble(1) * scale
            val left = x.roundToInt()
            val top = y.roundToInt()
            val right = (rect.optDouble(2) * scale + x)
                .roundToInt().coerceAtLeast(left + 1)
            val bottom = (y + rect.optDouble(3) * scale).roundToInt()
            outRect.set(left, top, right, bottom)
        }
    }

    private fun fill(menu: Menu) {
        val s = state ?: return
        menuItems(s, hasClipText()).forEach { id ->
            val (label, order) = when (id) {
                android.R.id.cut -> android.R.string.cut to ORDER_CUT
                android.R.id.copy -> android.R.string.copy to ORDER_COPY
                android.R.id.paste -> android.R.string.paste to ORDER_PASTE
                else -> android.R.string.selectAll to ORDER_SELECT_ALL
            }
            // SHOW_AS_ACTION_ALWAYS keeps every item in the bar rather than in an overflow menu.
            menu.add(0, id, order, label)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
    }

    private fun copy(text: String) {
        if (text.isEmpty()) return
        clipboard?.setPrimaryClip(ClipData.newPlainText(null, text))
    }

    private fun hasClipText(): Boolean {
        // Only the clip description is checked, so offering paste does not read the clip contents.
        val description = clipboard?.primaryClipDescription ?: return false
        return description.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN) ||
            description.hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML)
    }

    private fun clipText(): String? {
        val clip = clipboard?.primaryClip ?: return null
        if (clip.itemCount == 0) return null
        // coerceToText turns non-text items into text where it can. An empty result counts as no
        // text.
        return clip.getItemAt(0).coerceToText(activity)?.toString()?.takeIf { it.isNotEmpty() }
    }

    private val clipboard: ClipboardManager?
        get() = activity.getSystemService(ClipboardManager::class.java)

    private fun showMagnifier(root: View?, point: JSONArray?) {
        // Magnifier needs API 28. Below that, or with no point, any existing magnifier is
        // dismissed.
        if (root == null || point == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            magnifier?.dismiss()
            return
        }
        // Built once, against the first root seen, and reused after that. The Builder is used from
        // API 29.
        val current = magnifier ?: (
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Magnifier.Builder(root).build()
            } else {
                Magnifier(root)
            }
            ).also { magnifier = it }
        current.show(
            (point.optDouble(0) * density).toFloat(),
            (point.optDouble(1) * density).toFloat(),
        )
    }

    private inner class HandleView(
        private val kind: Int,
        private val drawable: Drawable,
    ) : View(activity) {
        /**
         * intrinsicWidth and intrinsicHeight are -1 for drawables without a size. Coercing to 1
         * keeps the popup and the measured size non-zero.
         */
        private val w = drawable.intrinsicWidth.coerceAtLeast(1)
        private val h = drawable.intrinsicHeight.coerceAtLeast(1)
        /**
         * x offset inside the drawable that points at the text. With w 40: START 30, END 10,
         * INSERTION 20.
         */
        private val hotspotX = when (kind) {
            START -> w * 3 / 4
            END -> w / 4
            else -> w / 2
        }
        /**
         * Last placed anchor in root pixels, kept so a drag can measure the finger's offset from
         * it.
         */
        private var lastHotspot = 0f
        private var lastLineMiddle = 0f
        private var dragX = 0f
        private var dragY = 0f
        /**
         * Each handle is its own popup. Clipping is off so it can draw outside the stage, and it
         * takes touches without focus or the keyboard.
         */
        private val popup = PopupWindow(this, w, h).apply {
            isClippingEnabled = false
            isSplitTouchEnabled = true
            isFocusable = false
            isTouchable = true
            inputMethodMode = PopupWindow.INPUT_METHOD_NOT_NEEDED
            animationStyle = 0
            setBackgroundDrawable(null)
            windowLayoutType = WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL
        }

        /**
         * The handle top sits on the line bottom, shifted left by hotspotX so the tip lands on the
         * hotspot.
         */
        fun place(root: View, hotspot: Float, lineTop: Float, lineBottom: Float) {
            lastHotspot = hotspot
            lastLineMiddle = (lineTop + lineBottom) / 2f
            val origin = IntArray(2)
            // Popup coordinates are window-relative, so the root's window offset is added.
            root.getLocationInWindow(origin)
            val x = (origin[0] + hotspot - hotspotX).roundToInt()
            val y = (origin[1] + lineBottom).roundToInt()
            if (popup.isShowing) {
                popup.update(x, y, -1, -1)
            } else {
                popup.showAtLocation(root, Gravity.NO_GRAVITY, x, y)
            }
        }

        fun hide() {
            if (popup.isShowing) popup.dismiss()
        }

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            setMeasuredDimension(w, h)
        }

        override fun onDraw(canvas: Canvas) {
            drawable.setBounds(0, 0, w, h)
            drawable.draw(canvas)
        }

        override fun onTouchEvent(event: MotionEvent): Boolean {
            val root = stage() ?: return false
            val origin = IntArray(2)
            // Screen origin, because raw event coordinates are screen-relative.
            root.getLocationOnScreen(origin)
            if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                // Records the finger's offset from the anchor on down. Later events then report
                // the anchor, not the finger, so the handle does not jump.
                dragX = event.rawX - (origin[0] + lastHotspot)
                dragY = event.rawY - (origin[1] + lastLineMiddle)
            }
            // Drag phase sent to the editor: 0 down, 1 move, 2 up, 3 cancel.
            val phase = when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> 0
                MotionEvent.ACTION_MOVE -> 1
                MotionEvent.ACTION_UP -> 2
                MotionEvent.ACTION_CANCEL -> 3
                else -> return true
            }
            // Reports the anchor relative to the root, in dp. Down at rawX 300 with origin 0 and
            // hotspot 280 gives dragX 20. A move to 340 then sends (340 - 20) / density.
            handle(
                kind,
                phase,
                ((event.rawX - dragX - origin[0]) / density).toDouble(),
                ((event.rawY - dragY - origin[1]) / density).toDouble(),
            )
            return true
        }
    }

    /**
     * isNull is true for an absent key and for an explicit JSON null, and both become Kotlin null.
     */
    private fun JSONObject.optNullableString(name: String): String? =
        if (isNull(name)) null else optString(name)

    private val density: Float
        get() = activity.resources.displayMetrics.density

    companion object {
        /**
         * These kinds double as indexes into handles and as the kind value passed to handle.
         */
        const val INSERTION = 0
        const val START = 1
        const val END = 2
        private const val ORDER_CUT = 4
        private const val ORDER_COPY = 5
        private const val ORDER_PASTE = 6
        private const val ORDER_SELECT_ALL = 8

        /**
         * Cut and copy need a selection that is not marked "secret". Paste needs clipboard text.
         * Select all is hidden when "empty" or "all" is set. For example, {"handle":"insertion"}
         * with clipboard text gives paste and select all.
         */
        fun menuItems(s: JSONObject, clipHasText: Boolean): List<Int> = buildList {
            // A "selected" key counts as a selection even without selection handles.
            val selection = (
                s.optString("handle") == "selection" || s.has("selected")
                ) && !s.optBoolean("secret")
            if (selection) {
                add(android.R.id.cut)
                add(android.R.id.copy)
            }
            if (clipHasText) add(android.R.id.paste)
            if (!s.optBoolean("empty") && !s.optBoolean("all")) add(android.R.id.selectAll)
        }
    }
}
