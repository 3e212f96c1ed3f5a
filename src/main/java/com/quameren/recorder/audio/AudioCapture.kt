package com.quameren.recorder.audio

import java.nio.file.Path

/**
 * Records one live session.
 */
interface AudioCapture {
    /** Begins recording to [target]. Returns false if recording could not start. */
    fun start(target: Path): Boolean
    /**
     * Calling pause before start or after stop has no defined effect here; implementations decide.
     */
    fun pause()
    /**
     * Continues after a pause, and positionMs is expected to keep counting from where it paused.
     */
    fun resume()
    /** Stops, finalizes the file, and reports the duration. */
    fun stop(): AudioResult
    /** Current 0..1 input level for the meter. */
    val level: Float get() = 0f
    /** Elapsed milliseconds of the recording. */
    val positionMs: Long
}
