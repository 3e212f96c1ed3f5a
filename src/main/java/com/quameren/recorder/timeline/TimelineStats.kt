package com.quameren.recorder.timeline

import kotlinx.serialization.Serializable

/** Counts gathered while building a [Timeline]. */
@Serializable
data class TimelineStats(
  val eventCount: Int,
  val stepCount: Int,
  val durationMs: Long,
  val pausedMs: Long,
  val droppedByAppNoise: Int,
  val suppressedByReason: Map<String, Int>,
  val narrationSegments: Int,
  val narrationSegmentsUnmatched: Int,
  val framesTotal: Int,
  val heartbeatCount: Int,
)
