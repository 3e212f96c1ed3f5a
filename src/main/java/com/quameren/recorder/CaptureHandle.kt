package com.quameren.recorder

/** Control over one running capture. */
interface CaptureHandle {
    val isPaused: Boolean

    fun pause()

    fun resume()

    /**
     * A session's mark leads to a marker event in the written log.
     */
    fun mark(label: String)

    /** Ends the capture gracefully and returns its counters. */
    suspend fun stop(): CaptureStats

    /** Ends the capture at once, without waiting for it to stop. */
    fun kill()
}
