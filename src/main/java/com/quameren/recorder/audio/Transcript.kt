/*
 * Models a serializable transcript: a language, timed text segments, and optional engine and model
 * labels.
 */
package com.quameren.recorder.audio

import kotlinx.serialization.Serializable

@Serializable
data class Transcript(
    val language: String,
    val segments: List<Segment>,
    val engine: String? = null,
    val model: String? = null,
) {
    @Serializable
    data class Segment(
        val startMs: Long,
        val endMs: Long,
        val text: String,
        val confidence: Float? = null,
    )

    /**
     * Trims each segment and joins them with single spaces, so a blank middle segment leaves a
     * double space.
     */
    val fullText: String
        get() = segments.joinToString(" ") { it.text.trim() }.trim()
}
