/*
 * Counts recorder events by kind under one lock, so a capture thread can add events while another
 * thread reads a consistent snapshot.
 */
package com.quameren.recorder.platform

import com.quameren.recorder.CaptureStats
import com.quameren.recorder.RecorderEvent

/** Derives the counters from the event stream. */
class StatsAccumulator {
    private var events: Long = 0
    private var frames: Long = 0
    private var heartbeats: Long = 0
    /**
     * Suppressed counts are summed per reason in first-seen order. For example, counts 3 and 2 for
     * one reason give 5.
     */
    private val suppressed = linkedMapOf<String, Int>()

    @Synchronized
    fun add(event: RecorderEvent) {
        when (event) {
            is RecorderEvent.Frame -> frames++
            is RecorderEvent.Heartbeat -> heartbeats++
            is RecorderEvent.Suppressed ->
                suppressed[event.reason] = (suppressed[event.reason] ?: 0) + event.count
            else -> Unit
        }
        // Every event adds to the total, whatever its kind.
        events++
    }

    @Synchronized
    fun snapshot(): CaptureStats = CaptureStats(
        events = events,
        frames = frames,
        suppressed = suppressed.toMap(),
        heartbeats = heartbeats,
    )
}
