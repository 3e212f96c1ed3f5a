/*
 * Holds tunable time thresholds, all in milliseconds and each with a default, as one immutable
 * value.
 */
package com.quameren.recorder.timeline

data class TimelineOptions(
    val typingGapMs: Long = 1_500,
    val scrollGapMs: Long = 3_000,
    val narrationBeforeMs: Long = 2_000,
    val narrationAfterMs: Long = 6_000,
    val frameLookbackMs: Long = 4_000,
    val noiseAppMs: Long = 2_000,
    val maxSegmentMs: Long = 20_000,
)
