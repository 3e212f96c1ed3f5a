/*
 * Serializable set of step kinds, each encoded by its constant name.
 */
package com.quameren.recorder.timeline

import kotlinx.serialization.Serializable

@Serializable
enum class StepKind {
    CLICK, TYPE, SHORTCUT, SCROLL_BURST, APP_SWITCH, MARKER, IDLE
}
