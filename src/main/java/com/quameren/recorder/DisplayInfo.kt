package com.quameren.recorder

import kotlinx.serialization.Serializable

/** A captured display's bounds, in points. */
@Serializable
data class DisplayInfo(
    val id: Long,
    val x: Double,
    val y: Double,
    val w: Double,
)
