package com.quameren.recorder

import kotlinx.serialization.Serializable

/** The contents of a recording's manifest.json. */
@Serializable
data class RecordingManifest(
    val formatVersion: Int = RecordingFiles.FORMAT_VERSION,
    /** The recording directory's name. */
    val recordingId: String,
    val startedAt: String,
    /** Null until the recording is finalized. */
    val endedAt: String? = null,
    val durationMs: Long? = null,
    val platform: String? = null,
    val helperVersion: String? = null,
    val displays: List<DisplayInfo> = emptyList(),
    val stats: CaptureStats? = null,
    val audio: AudioInfo? = null,
    val redaction: RedactionInfo? = null,
    val incomplete: Boolean = false,
    /** Why the recording ended abnormally, if it did. */
    val error: String? = null,
    /** Caller-supplied labels given to start(). */
    val labels: Map<String, String> = emptyMap(),
)
