package com.quameren.recorder

import java.nio.file.Path

/** What to capture and where the helper writes its frames. */
data class CaptureConfig(
    val sessionId: String,
    val framesDir: Path = Path.of(RecordingFiles.FRAMES_DIR),
    /** How often a frame is sampled while nothing happens, in ms. */
    val idleSampleMs: Long = 2_000,
    val frameScale: Double = 1.0,
    val displays: DisplaySelection = DisplaySelection.All,
    /** A process whose windows are left out of the capture. */
    val excludePid: Long? = null,
    val excludeBundleIds: List<String> = emptyList(),
)
