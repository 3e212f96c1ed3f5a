package com.quameren.recorder.timeline

import kotlinx.serialization.Serializable

/** Serialized span of time attributed to one app, from `fromT` to `toT`. */
@Serializable
data class AppSpan(
    val bundleId: String?,
    val appName: String?,
    val fromT: Long,
    val toT: Long
)
