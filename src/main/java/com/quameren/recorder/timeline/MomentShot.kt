package com.quameren.recorder.timeline

/** A screenshot attached to a moment, with an optional caption. */
data class MomentShot(
  val frameFile: String,
  val caption: String?,
)
