package com.quameren.recorder.timeline

/**
 * Defaults allow moments between 1.5s and 20s, with at most 4 actions.
 */
data class MomentOptions(
  /** Upper bound for a moment's length, in ms (default 20s). */
  val maxMomentMs: Long = 20_000,
  /** Lower bound for a moment's length, in ms. */
  val minMomentMs: Long = 1_500,
  /** Cap on actions per moment. */
  val maxActions: Int = 4,
  /** Max screenshots per moment. */
  val maxShots: Int = 3,
)
