/*
 * A recorded span of steps with its page, action phrases, narration, screenshots and step ids.
 */
package com.quameren.recorder.timeline

data class Moment(
  val id: String,
  val index: Int,
  val t: Long,
  val endT: Long,
  val app: String?,
  val title: String?,
  val actions: List<String>,
  val narration: String,
  val frameFile: String?,
  val stepIds: List<String>,
  val shots: List<MomentShot> = emptyList(),
) {
  /**
   * Empty actions give an empty string; ["clicked", "scrolled"] gives "Clicked, scrolled".
   */
  val summary: String get() = actions.joinToString(", ").replaceFirstChar { it.uppercase() }
}
