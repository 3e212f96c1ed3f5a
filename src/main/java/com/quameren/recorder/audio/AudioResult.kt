package com.quameren.recorder.audio

/** What a finished capture produced. */
data class AudioResult(
    val durationMs: Long,
    val error: String? = null,
)
