package com.quameren.recorder

import kotlinx.serialization.Serializable

/** The `permissions` object as the helper sends it. */
@Serializable
data class HelperPermissions(
    val screenRecording: Boolean,
    val accessibility: Boolean,
    val inputMonitoring: Boolean,
    val microphone: String,
)
