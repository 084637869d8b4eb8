package dev.editor.companion

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.hardware.display.DisplayManager
import android.util.TypedValue
import android.view.Choreographer
import android.view.Display
import android.view.View

/**
 * Overlay of recent frame timings read from the native side: a text summary
 * above one bar per frame, scaled to the display's frame budget.
 */
internal class FrameGraphView(
    context: Context,
    /** Source of the frame data. */
    private val bridge: NativeBridge,
    /** Schedules the polling callback. */
    private val vsync: Vsync = ChoreographerVsync,
) : View(context), Choreographer.FrameCallback {

    /** Number of polls so far. */
    internal var polls = 0
        private set

    /** Number of polls that changed what is shown and so redrew. */
    internal var changes = 0
        private set

    /** Number of bars drawn in the last [onDraw]. */
    internal var drawnBars = 0
        private set

    private val density = resources.displayMetrics.density

    /** Polls since the frame budget was last read; starts high so the next poll reads it. */
    private var budgetAge = Int.MAX_VALUE
    /**
     * Used until the first read; 1000 / 60 is about 16.67 ms.
     */
    private var budgetMs = 1000 / 60f

    /** Filled by the bridge: [HEADER] values, then [PER_FRAME] values per frame. */
    private val out = FloatArray(OUT_LEN)

    /** Header as last shown, to tell whether a poll changed anything. */
    private val shownHeader = FloatArray(HEADER)

    private val line1 = StringBuilder(48)
    private val line2 = StringBuilder(48)

    /** First text line as last formatted. */
    internal val summaryText: String
        get() = line1.toString()

    /** Second text line, with the 3D figures, as last formatted. */
    internal val portholeText: String
        get() = line2.toString()

    private val backing = Paint().apply { color = 0xB3_00_00_00.toInt() }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF_FF_FF_FF.toInt()
        typeface = Typeface.MONOSPACE
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 9f, resources.displayMetrics)
    }
    private val budgetLine = Paint().apply { color = 0xCC_4C_AF_50.toInt(); strokeWidth = density }
    private val budgetLineFaint = Paint().apply { color = 0x66_4C_AF_50.toInt(); strokeWidth = density }

    /** Bar colours for build and paint time, within and over budget, and for skipped frames. */
    private val buildPaint = bar(0xFF_42_A5_F5.toInt())
    private val paintPaint = bar(0xFF_66_BB_6A.toInt())
    private val overBuildPaint = bar(0xFF_FF_8F_00.toInt())
    private val overPaintPaint = bar(0xFF_F4_43_36.toInt())
    private val skipPaint = bar(0xFF_E0_40_FB.toInt())

    /** Line end points per bar kind, four floats per bar. */
    private val buildPts = FloatArray(FRAMES * 4)
    private val paintPts = FloatArray(FRAMES * 4)
    private val overBuildPts = FloatArray(FRAMES * 4)
    private val overPaintPts = FloatArray(FRAMES * 4)

    private val skipPts = FloatArray(FRAMES * 4)
    private fun bar(c: Int) = Paint().apply { color = c; strokeCap = Paint.Cap.BUTT }

    init {
        visibility = GONE
        isClickable = false
        isFocusable = false
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        setWillNotDraw(false)
    }

    /**
     * A second start while running is ignored, so only one callback chain exists. The age is reset
     * so the first poll reads the budget.
     */
    fun start() {
        if (running) return
        running = true
        budgetAge = Int.MAX_VALUE
        vsync.post(this, delayMs = 0)
    }

    /** Removes the callback already posted so no second chain runs after a restart. */
    fun stop() {
        running = false
        vsync.remove(this)
    }

    private var running = false
    /**
     * A callback that fires after stop returns without polling or posting again, which ends the
     * chain.
     */
    override fun doFrame(frameTimeNanos: Long) {
        if (!running) return
        poll()

        // Every frame while shown, slower while hidden.
        vsync.post(this, delayMs = if (visibility == VISIBLE) 0 else HIDDEN_POLL_MS)
    }

    internal fun poll() {
        // Counted even when the bridge reports no data.
        polls += 1

        // The budget is re-read only every BUDGET_EVERY polls.
        if (budgetAge >= BUDGET_EVERY) readBudget()
        // Incremented after the check, so an age of Int.MAX_VALUE is always reset to 0 first and
        // never overflows. After a read it is 1, so the next read comes 90 polls later.
        budgetAge += 1
        // A negative result means no data; otherwise it is the frame count.
        val n = bridge.frameGraph(out, budgetMs)
        if (n < 0) {
            // No data: hide, and re-read the budget once data comes back.
            if (visibility != GONE) visibility = GONE
            budgetAge = Int.MAX_VALUE
            return
        }
        // Capped because out has room for only FRAMES frames, and onDraw reads frameCount of them.
        frameCount = n.coerceAtMost(FRAMES)
        // Starts as changed when the view is not visible, so showing it again reformats the text
        // even if the header is unchanged.
        var changed = visibility != VISIBLE
        for (i in 0 until HEADER) {
            val v = out[i]

            // Compared by bits, so a NaN that stays NaN is no change.
            if (v.toRawBits() != shownHeader[i].toRawBits()) changed = true
            shownHeader[i] = v
        }
        if (visibility != VISIBLE) {
            visibility = VISIBLE
        }

        // Redraw only when the header changed or the view was just shown.
        if (!changed) return
        // Bars read out directly, so any redraw shows the latest frames.
        changes += 1
        formatText()
        invalidate()
    }

    /** Frame budget in ms from the display's refresh rate, 60 Hz when unknown. */
    private fun readBudget() {
        budgetAge = 0
        // The view has no display until it is attached, so the default display is used instead.
        val display = display
            ?: context.getSystemService(DisplayManager::class.java)
                ?.getDisplay(Display.DEFAULT_DISPLAY)
        val hz = display?.refreshRate ?: 60f
        // A rate of 1 Hz or less counts as unknown. At 120 Hz the budget is 8.33 ms; at 60 Hz it
        // is 16.67 ms.
        budgetMs = 1000f / (if (hz > 1f) hz else 60f)
    }

    private fun formatText() {
        line1.setLength(0)
        // toInt truncates, so 59.9 fps shows as 59.
        line1.append(out[H_FPS].toInt()).append(" fps max ")
        tenths(line1, out[H_WORST])
        line1.append(" over ").append(out[H_OVER].toInt()).append(" skip ").append(out[H_SKIPPED].toInt())

        // The second line appears only when there are 3D figures.
        line2.setLength(0)
        if (out[H_3D] > 0f) {
            line2.append("3D ").append(Math.round(out[H_3D_FPS])).append(" fps C ").append(Math.round(out[H_3D_CPU])).append(" G ")

            // A NaN GPU time is shown as '-'.
            val g = out[H_3D_GPU]
            if (g.isNaN()) line2.append('-') else line2.append(Math.round(g))
        }
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        val pad = density * 4f
        canvas.drawRect(0f, 0f, w, h, backing)

        val leading = text.fontSpacing
        // ascent is negative, so the top of the text sits pad below the view's top.
        var y = pad - text.ascent()
        canvas.drawText(line1, 0, line1.length, pad, y, text)
        if (line2.length > 0) {
            y += leading
            canvas.drawText(line2, 0, line2.length, pad, y, text)
        }

        // Bars stand on `bottom`; the strip between it and `floor` holds the skip marks.
        val skipH = density * 2f
        val top = y + text.descent() + pad / 2
        val floor = h - pad
        val bottom = floor - skipH
        val usable = bottom - top
        // When the view is too short there are no bars or budget lines, and drawnBars and
        // drawnOver keep their old values.
        if (usable <= 0f) return
        val colW = (w - 2 * pad) / FRAMES

        // Pixels per millisecond: the usable height spans three budgets.
        val budgetH = usable / (3 * budgetMs)
        // With usable = 90 px and a 16.67 ms budget, budgetH = 1.8 px per ms and this line is 30
        // px above bottom.
        val budgetY = bottom - budgetMs * budgetH
        canvas.drawLine(pad, budgetY, w - pad, budgetY, budgetLine)

        // Faint line at twice the budget.
        val double = bottom - 2 * budgetMs * budgetH
        canvas.drawLine(pad, double, w - pad, double, budgetLineFaint)

        // Each bar is build time with paint time stacked on top; frames whose sum
        // exceeds the budget use the over paints. The newest frame is rightmost.
        var b = 0
        var p = 0
        var ob = 0
        var op = 0
        var k = 0
        var hitches = 0
        for (i in 0 until frameCount) {
            val o = HEADER + i * PER_FRAME
            val build = out[o]
            val paint = out[o + 1]
            // Frames are right-aligned at column centres. With 30 frames the first is in column 90
            // and the newest in column 119.
            val x = pad + (FRAMES - frameCount + i + 0.5f) * colW

            // Bars are clipped at the text area.
            val bb = (bottom - build * budgetH).coerceAtLeast(top)
            // Paint time starts where build time ends.
            val bp = (bb - paint * budgetH).coerceAtLeast(top)
            // Strictly greater, so a frame that exactly fills the budget counts as within it.
            if (build + paint > budgetMs) {
                hitches += 1
                ob = put(overBuildPts, ob, x, bottom, bb)
                op = put(overPaintPts, op, x, bb, bp)
            } else {
                b = put(buildPts, b, x, bottom, bb)
                p = put(paintPts, p, x, bb, bp)
            }
            if (out[o + 2] > 0f) {
                k = put(skipPts, k, x, bottom, floor)
            }
        }
        // Three quarters of the column, which leaves a gap between bars.
        val colStroke = colW * 0.75f
        // Each kind is drawn in a single call. Later kinds are painted over earlier ones.
        draw(canvas, buildPts, b, buildPaint, colStroke)
        draw(canvas, paintPts, p, paintPaint, colStroke)
        draw(canvas, overBuildPts, ob, overBuildPaint, colStroke)
        draw(canvas, overPaintPts, op, overPaintPaint, colStroke)
        draw(canvas, skipPts, k, skipPaint, colStroke)
        drawnBars = frameCount
        drawnOver = hitches
    }

    /** Number of over-budget bars drawn in the last [onDraw]. */
    internal var drawnOver = 0
        private set
    private var frameCount = 0

    /** Stores bar [n] as a vertical line at [x] and returns the next index. */
    private fun put(pts: FloatArray, n: Int, x: Float, y0: Float, y1: Float): Int {
        // Arrays hold FRAMES * 4 floats and frameCount is at most FRAMES, so n stays in range.
        val o = n * 4
        pts[o] = x
        pts[o + 1] = y0
        pts[o + 2] = x
        pts[o + 3] = y1
        return n + 1
    }

    private fun draw(canvas: Canvas, pts: FloatArray, n: Int, paint: Paint, stroke: Float) {
        if (n == 0) return
        // Set on every draw because the column width follows the view's width.
        paint.strokeWidth = stroke
        canvas.drawLines(pts, 0, n * 4, paint)
    }

    companion object {
        internal const val FRAMES = 120
        internal const val HEADER = 10
        internal const val PER_FRAME = 3
        /**
         * 10 + 3 * 120 = 370 floats.
         */
        const val OUT_LEN = HEADER + PER_FRAME * FRAMES
        const val WIDTH_DP = 184
        const val HEIGHT_DP = 64

        /** Polling delay while hidden, in ms. */
        const val HIDDEN_POLL_MS = 500L

        /** Refresh budget re-read interval, in polls. */
        const val BUDGET_EVERY = 90

        // Indices into the header part of the bridge's output.
        const val H_SEQ = 0
        const val H_FPS = 1
        const val H_WORST = 2
        const val H_OVER = 3
        const val H_SKIPPED = 4
        const val H_3D = 5
        const val H_3D_FPS = 6
        const val H_3D_CPU = 7
        const val H_3D_GPU = 8
        const val H_FRAMES = 9

        /** Appends [v] with one decimal, negatives as 0.0. */
        internal fun tenths(sb: StringBuilder, v: Float) {
            // For 3.46, round(34.6) = 35 gives "3.5". For -2 the result is "0.0". Math.round of
            // NaN is 0, so NaN also gives "0.0".
            val t = Math.round(v * 10).coerceAtLeast(0)
            sb.append(t / 10).append('.').append(t % 10)
        }
    }
}
