package dev.editor.companion

import android.os.SystemClock
import java.io.InputStream
import java.io.OutputStream
import org.json.JSONObject

/**
 * Tracks the phases of an update download and reports them as events, so a
 * stalled transfer can be told apart by where it stopped.
 */
class UpdateDownload(
    private val report: (event: String, payload: JSONObject) -> Unit = DevEvents::emit,
    private val now: () -> Long = { SystemClock.elapsedRealtime() },
) {
    // @Volatile so a watch call from another thread sees the latest phase and counters.
    @Volatile var phase = "idle"
        private set
    @Volatile private var phaseAt: Long = 0
    @Volatile private var startedAt: Long = 0
    @Volatile var received: Long = 0
        private set
    // -1 means the length is not known yet.
    @Volatile var total: Long = -1
        private set
    @Volatile private var lastReadAt: Long = 0

    /** True while a download is in progress. */
    val active get() = phase !in setOf("idle", "done", "failed")

    fun start(url: String) {
        startedAt = now()
        lastReadAt = startedAt
        received = 0
        total = -1
        enter("connect")
        report("update.download.start", JSONObject().put("url", url))
    }

    /** Records the expected length once the response has arrived. */
    fun response(status: Int, total: Long) {
        this.total = total
        report("update.download.response", snapshot().put("status", status))
    }

    /**
     * Copies [input] to [out], entering a phase around each read and write so
     * [watch] can tell where a transfer is stuck; progress is reported every
     * [every] bytes.
     */
    fun copy(
        input: InputStream,
        out: OutputStream,
        every: Long = 512 * 1024,
        progress: (received: Long, total: Long) -> Unit = { _, _ -> },
    ) {
        var marked = 0L
        val buffer = ByteArray(64 * 1024)
        while (true) {
            // This is entered before the blocking read. A stall then shows phase read with phaseMs
            // still growing.
            enter("read")
            val count = input.read(buffer)
            // This is updated even at end of stream, so sinceReadMs always measures from the last
            // read that returned.
            lastReadAt = now()
            if (count < 0) break
            enter("write")
            out.write(buffer, 0, count)
            received += count
            // With 64 KiB reads and the default every, progress is reported after each 8 reads, at
            // 524288 bytes.
            if (received - marked >= every) {
                marked = received
                enter("report")
                progress(received, total)
                report("update.download.progress", snapshot())
            }
        }
        enter("finish")
    }

    fun done() {
        enter("done")
        report("update.download.done", snapshot())
    }

    fun failed(e: Throwable) {
        // The snapshot is taken before entering failed, so its phase shows where the failure
        // happened.
        val payload = snapshot()
            .put("error", e.javaClass.name)
            .put("message", e.message ?: "")
            .put("stack", e.stackTrace.take(8).joinToString("\n") { it.toString() })
        enter("failed")
        report("update.download.failed", payload)
    }

    /** Reports the current state while a download is active. */
    fun watch() {
        if (active) report("update.download.watch", snapshot())
    }

    private fun enter(next: String) {
        phaseAt = now()
        phase = next
    }

    private fun snapshot(): JSONObject {
        val instant = now()
        return JSONObject()
            .put("phase", phase)
            .put("phaseMs", instant - phaseAt)
            .put("received", received)
            .put("total", total)
            .put("sinceReadMs", instant - lastReadAt)
            .put("elapsedMs", instant - startedAt)
    }

    companion object {
        const val WATCH_MS = 5_000L
    }
}
