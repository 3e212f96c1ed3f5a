package com.quameren.recorder

import kotlinx.serialization.Serializable

/**
 * The transcript produced from an utterance's captured audio. Null optional fields are
 * omitted when encoding unless defaults are encoded.
 */
@Serializable
data class TranscriptionInfo(
    val engine: String,
    val model: String? = null,
    val language: String? = null,
    val elapsedMs: Long? = null,
    val error: String? = null,     // failure reason, if any
)
