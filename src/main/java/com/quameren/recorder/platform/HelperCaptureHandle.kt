/*
 * Wraps one helper process as a CaptureHandle. Each stdout line goes to onLine, which decodes it,
 * tracks the highest seq and t, updates the pause flag, and hands the event to the stats
 * accumulator and the sink. attach must run before any command or callback because process is
 * lateinit, and it starts a daemon thread that pings the helper while it lives. The stopped
 * deferred is completed by a real Stopped or by the one onExit synthesizes, and stop() waits on it
 * before reaping the process and returning the stats snapshot.
 */
package com.quameren.recorder.platform

import com.quameren.recorder.CaptureHandle
import com.quameren.recorder.CaptureStats
import com.quameren.recorder.RecorderEvent
import com.quameren.recorder.RecorderEventCodec
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * CaptureHandle over one helper lifecycle: decodes frames into typed events for the sink and accumulates
 * CaptureStats. Synthesizes the terminal Stopped when the helper dies without emitting one so consumers
 * can never wedge waiting for it.
 */
internal class HelperCaptureHandle(
    private val sink: (RecorderEvent) -> Unit,
    private val pingIntervalMs: Long,
) : CaptureHandle {
    private lateinit var process: HelperProcess
    /**
     * The first completion wins and later ones are ignored. The pinger loop, onExit and stop() all
     * check it.
     */
    private val stopped = CompletableDeferred<RecorderEvent.Stopped>()
    private val paused = AtomicBoolean(false)
    /**
     * Highest seq seen so far. Each synthetic event takes the next number, so after seq 41 a
     * synthetic event gets 42.
     */
    private val lastSeq = AtomicLong(0)
    private val lastT = AtomicLong(0)
    private val stats = StatsAccumulator()
    private var pinger: Thread? = null

    override val isPaused: Boolean get() = paused.get()

    /** Wire the process and start the control-liveness pinger. */
    fun attach(process: HelperProcess) {
        this.process = process
        pinger = Thread({
            try {
                while (process.isAlive && !stopped.isCompleted) {
                    // The loop sleeps before sending, so the first ping goes out one full interval
                    // after attach.
                    Thread.sleep(pingIntervalMs)
                    process.send(COMMAND_PING)
                }
            } catch (_: InterruptedException) {
                // Interrupted by stop() or kill(): normal shutdown.
            }
        }, "recorder-helper-ping").apply {
            isDaemon = true
            start()
        }
    }

    /** Feed one stdout line: decode, track state, and fan out to the sink. */
    fun onLine(line: String) {
        val event = RecorderEventCodec.decodeLine(line) ?: return
        // maxOf keeps seq and t from moving backwards if a lower value arrives later.
        lastSeq.set(maxOf(lastSeq.get(), event.seq))
        lastT.set(maxOf(lastT.get(), event.t))
        when (event) {
            is RecorderEvent.Started -> {
                val major = HelperRecorder.helperMajor(event.helperVersion)
                // A version whose major cannot be read (null) is accepted. Only a known, different
                // major rejects the helper.
                if (major != null && major != HelperRecorder.SUPPORTED_HELPER_MAJOR) {
                    // The sink sees Started, then the fatal error. The return skips the second
                    // delivery at the end.
                    deliver(event)
                    deliver(
                        synthetic(
                            "error",
                            mapOf(
                                "code" to JsonPrimitive("helperVersion"),
                                "message" to JsonPrimitive(
                                    "Recorder helper ${event.helperVersion} is not compatible (expected 1.x)",
                                ),
                                "fatal" to JsonPrimitive(true),
                            ),
                        ),
                    )
                    process.terminate()
                    return
                }
            }

            is RecorderEvent.Paused -> paused.set(true)
            is RecorderEvent.Resumed -> paused.set(false)
            else -> Unit
        }
        deliver(event)
        if (event is RecorderEvent.Stopped) stopped.complete(event)
    }

    /** Process exit observed: synthesize the missing Stopped so consumers unblock. */
    fun onExit(exitCode: Int) {
        if (!stopped.isCompleted) {
            // The reason carries the exit code, so code 1 gives "exit:1". The cast assumes the
            // codec maps type "stopped" to RecorderEvent.Stopped.
            val event = synthetic("stopped", mapOf("reason" to JsonPrimitive("exit:$exitCode"))) as RecorderEvent.Stopped
            deliver(event)
            stopped.complete(event)
        }
    }

    private fun deliver(event: RecorderEvent) {
        // Stats are updated before the sink runs, and synthetic events are counted as well.
        stats.add(event)
        sink(event)
    }

    private fun synthetic(
        type: String,
        fields: Map<String, JsonPrimitive>,
    ): RecorderEvent = RecorderEventCodec.event(
        type,
        lastT.get(),
        lastSeq.incrementAndGet(),
        fields + ("synthetic" to JsonPrimitive(true)),
    )

    override fun pause() {
        process.send(COMMAND_PAUSE)
    }

    override fun resume() {
        process.send(COMMAND_RESUME)
    }

    override fun mark(label: String) {
        process.send(
            buildJsonObject {
                put("cmd", "mark")
                put("label", label)
            }.toString(),
        )
    }

    override suspend fun stop(): CaptureStats {
        // The stop command is skipped if Stopped already arrived. The await is bounded by
        // STOP_TIMEOUT_MS, so a silent helper cannot hold stop() forever.
        if (!stopped.isCompleted) {
            process.send(COMMAND_STOP)
            withTimeoutOrNull(STOP_TIMEOUT_MS) { stopped.await() }
        }
        // Blocking wait and output join run on the IO dispatcher.
        withContext(Dispatchers.IO) {
            // After the stop wait, the helper gets one second to exit or is terminated. Its output
            // then gets up to two seconds to drain.
            if (process.waitFor(1_000) == null) process.terminate()
            process.awaitOutput(2_000)
        }
        // The pinger is interrupted only after the process is reaped, so pings may continue until
        // then.
        pinger?.interrupt()
        return stats.snapshot()
    }

    override fun kill() {
        pinger?.interrupt()
        // Unlike stop(), this sends no stop command, waits for no Stopped and returns no stats.
        process.terminate(500)
    }

    private companion object {
        /** Time to wait for the helper's Stopped event on a graceful stop. */
        const val STOP_TIMEOUT_MS = 5_000L
        const val COMMAND_PING = """{"cmd":"ping"}"""
        const val COMMAND_PAUSE = """{"cmd":"pause"}"""
        const val COMMAND_RESUME = """{"cmd":"resume"}"""
        const val COMMAND_STOP = """{"cmd":"stop"}"""
    }
}
