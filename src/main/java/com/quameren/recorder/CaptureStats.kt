package com.quameren.recorder

import kotlinx.serialization.Serializable

/** Counters of one capture; suppressed counts are keyed by reason. */
@Serializable
data class CaptureStats(
    val events: Long = 0,
    val frames: Long = 0,
    val suppressed: Map<String, Int> = emptyMap(),
    val heartbeats: Long = 0,
)
