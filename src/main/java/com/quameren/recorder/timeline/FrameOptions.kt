package com.quameren.recorder.timeline

import java.nio.file.Path

/** Frame dimensions: 480x320 crops + a 1280-wide full frame by default. */
data class FrameOptions(
    val maxImageBlocks: Int = 40,
    val maxBytes: Long = 20971520L,
    val fullMaxWidth: Int = 1280,
    val cropWidth: Int = 480,
    val cropHeight: Int = 320,
    val ringDiameter: Int = 24,
    val nearDuplicateDistance: Int = 6,
    val nearDuplicateCursorPx: Double = 40.0,
    /** Output directory; null uses the default location. */
    val outputDir: Path? = null,
    /** When non-null, only steps whose id is in this set are rendered. */
    val onlySteps: Set<String>? = null,
)
