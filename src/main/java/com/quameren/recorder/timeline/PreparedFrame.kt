package com.quameren.recorder.timeline

import java.nio.file.Path

/**
 * A single prepared frame: the full image plus optional crop and before
 * images, with its approximate token cost in [approxTokens] and its size
 * in [bytes].
 */
data class PreparedFrame(
    val stepId: String,
    val fullPath: Path,
    val cropPath: Path?,
    val beforePath: Path?,
    val approxTokens: Int,
    val bytes: Long,
) {
    /**
     * Counts the full image plus each present crop and before image, so values range from 1 to 3.
     */
    val imageBlocks: Int get() = 1 + (if (cropPath != null) 1 else 0) + (if (beforePath != null) 1 else 0)
}
