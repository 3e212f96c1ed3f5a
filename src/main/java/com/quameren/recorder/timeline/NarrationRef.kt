/*
 * Holds a piece of text with its start and end times as Long values, serializable through
 * kotlinx.serialization.
 */
package com.quameren.recorder.timeline

import kotlinx.serialization.Serializable

@Serializable
data class NarrationRef(
    val startMs: Long,
    val endMs: Long,
    val text: String,
)
