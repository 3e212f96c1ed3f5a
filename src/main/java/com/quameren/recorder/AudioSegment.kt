/*
 * Serializable value holding tStart plus a WAV start and an optional end.
 */
package com.quameren.recorder

import kotlinx.serialization.Serializable

/**
 * When wavEndMs is missing from decoded input, it is left as null.
 */
@Serializable
data class AudioSegment(
    val tStart: Long,
    val wavStartMs: Long,
    val wavEndMs: Long? = null
)
