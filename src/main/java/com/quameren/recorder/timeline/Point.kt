/*
 * Serializable pair of Double coordinates, x and y, compared by value as a data class.
 */
package com.quameren.recorder.timeline

import kotlinx.serialization.Serializable

@Serializable
data class Point(
    val x: Double,
    val y: Double,
)
