package com.quameren.recorder

import kotlinx.serialization.Serializable

/** An axis-aligned rectangle; every field defaults to zero. */
@Serializable
data class Rect(val x: Double = 0.0, val y: Double = 0.0, val w: Double = 0.0, val h: Double = 0.0)
