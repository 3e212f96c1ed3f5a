package com.quameren.recorder.timeline

import kotlinx.serialization.Serializable

/** One user-visible action of a [Timeline], from [t] to [endT] in recording time. */
@Serializable
data class Step(
  /** `stp_<seq>` of the first event, or `stp_n<ms>` for narration-only idle steps. */
  val id: String,
  /** 1-based position in the timeline. */
  val index: Int,
  val t: Long,
  val endT: Long,
  val kind: StepKind,
  val app: String?,
  val bundleId: String?,
  val windowTitle: String?,
  val target: StepTarget?,
  val cursor: Point?,
  val displayId: Long?,
  val frameFile: String?,
  val frameBefore: String?,
  val typedText: String?,
  /** True when [typedText] is the field's value after typing, false when it is the raw keys. */
  val textSource: Boolean?,
  val secure: Boolean,
  val shortcut: String?,
  val clickCount: Int?,
  val button: String?,
  val markerLabel: String?,
  val eventCount: Int,
  val narration: List<NarrationRef>,
) {
  /** The narration's texts joined with spaces; empty without narration. */
  val narrationText: String get() = narration.joinToString(" ") { it.text }
}
