package com.quameren.recorder

import kotlinx.serialization.Serializable

@Serializable
data class AudioInfo(
    val file: String = RecordingFiles.AUDIO,
    val sampleRate: Int = 16000,
    val channels: Int = 1,
    val segments: List<AudioSegment> = emptyList(),
    val durationMs: Long = 0,
    val error: String? = null,
) {
    /**
     * Map a WAV-timeline ms value back to the session-relative timeline,
     * using the last segment that starts at or before it (or the first
     * segment if none does).
     */
    fun wavMsToSessionT(wavMs: Long): Long {
        if (segments.isEmpty()) return wavMs
        // Falls back to the first segment when wavMs precedes every start, so the offset below
        // goes negative.
        val seg = segments.lastOrNull { wavMs >= it.wavStartMs } ?: segments.first()
        // With tStart 5000, wavStartMs 2000 and wavMs 2500, this returns 5500.
        return seg.tStart + (wavMs - seg.wavStartMs)
    }
}
