/*
 * Bundles one recording's steps, app spans and stats into a single serializable value.
 */
package com.quameren.recorder.timeline

import kotlinx.serialization.Serializable

@Serializable
data class Timeline(
    val recordingId: String,
    val steps: List<Step>,
    val apps: List<AppSpan>,
    val stats: TimelineStats,
)
