package com.quameren.recorder.platform

import com.quameren.recorder.CaptureConfig
import com.quameren.recorder.CaptureHandle
import com.quameren.recorder.CaptureStats
import com.quameren.recorder.RecorderEvent
import com.quameren.recorder.RecorderEventCodec
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Replays recorded events on a daemon thread; every event passes through deliver, so stats and
 * sink stay in step.
 */
internal class ReplayHandle(
    private val events: List<RecorderEvent>,
    private val sourceFrames: Path,
    private val config: CaptureConfig,
    private val sink: (RecorderEvent) -> Unit,
    private val speed: Double,
) : CaptureHandle {

    private val stats = StatsAccumulator()
    private val done = CountDownLatch(1)
    @Volatile private var stopRequested = false
    @Volatile private var paused = false
    private lateinit var thread: Thread

    override val isPaused: Boolean get() = paused

    fun begin() {
        thread = Thread({
            try {
                // Starting from the first event's timestamp means no delay before the first event;
                // an empty list falls back to 0.
                var previousT = events.firstOrNull()?.t ?: 0L
                var stoppedSeen = false
                for (event in events) {
                    if (stopRequested) break
                    // Polls every 20 ms while paused; a stop request ends the wait so stop never
                    // blocks on a paused replay.
                    while (paused && !stopRequested) Thread.sleep(20)

                    if (speed > 0.0) {
                        // At speed 2.0, a 500 ms gap between recorded timestamps becomes a 250 ms
                        // sleep; speed 0 replays with no delay.
                        val gapMs = ((event.t - previousT) / speed).toLong()
                        if (gapMs > 0) Thread.sleep(gapMs)
                    }
                    // Updated even when sleeping is skipped, so each gap is measured from the
                    // event just before it.
                    previousT = event.t

                    // The reader runs against this recording's own session, not
                    // whatever the fixture was captured under.
                    val adapted = if (event is RecorderEvent.Started) {
                        RecorderEventCodec.decode(
                            JsonObject(event.raw + ("sessionId" to JsonPrimitive(config.sessionId))),
                        )
                    } else {
                        event
                    }

                    // Copy the frame into this capture's frames directory so the
                    // event's file exists there.
                    if (event is RecorderEvent.Frame) copyFrame(event.file)

                    deliver(adapted)
                    // Anything recorded after the first stopped event is never delivered.
                    if (event is RecorderEvent.Stopped) {
                        stoppedSeen = true
                        break
                    }
                }
                // Guarantees the sink always sees exactly one stopped event; its seq follows the
                // last recorded one, e.g. last seq 41 gives 42.
                if (!stoppedSeen) {
                    val last = events.lastOrNull()
                    deliver(
                        RecorderEventCodec.event(
                            "stopped",
                            last?.t ?: 0L,
                            (last?.seq ?: 0L) + 1,
                            mapOf("reason" to JsonPrimitive(if (stopRequested) "command" else "replayEnded")),
                        ),
                    )
                }
            } catch (_: InterruptedException) {
                // killed; nothing to deliver
            } finally {
                // Counted down in finally so stop returns even after an interrupt or an error.
                done.countDown()
            }
        }, "recorder-replay").apply {
            // Daemon, so an unfinished replay does not keep the JVM alive.
            isDaemon = true
            start()
        }
    }

    private fun copyFrame(file: String) {
        // A blank name, a missing source frame or a failed copy is skipped silently; the event is
        // still delivered.
        if (file.isBlank()) return
        val source = sourceFrames.resolve(file)
        if (!Files.exists(source)) return
        runCatching { Files.copy(source, config.framesDir.resolve(file), StandardCopyOption.REPLACE_EXISTING) }
    }

    private fun deliver(event: RecorderEvent) {
        // Stats are derived from the same events the sink sees.
        stats.add(event)
        sink(event)
    }

    override fun pause() { paused = true }

    override fun resume() { paused = false }

    override fun mark(label: String) {
        // Marks are ignored during replay.
    }

    override suspend fun stop(): CaptureStats {
        stopRequested = true
        // Waits at most 10 seconds; if the thread has not finished, the stats returned may be
        // incomplete.
        withContext(Dispatchers.IO) { done.await(10, TimeUnit.SECONDS) }
        return stats.snapshot()
    }

    override fun kill() {
        stopRequested = true
        // Interrupts any sleep; the thread then exits without delivering a stopped event.
        thread.interrupt()
    }
}
