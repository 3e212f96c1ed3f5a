/*
 * Serializable request reference in which status and entryId are optional and default to null.
 */
package com.quameren.recorder.timeline

import kotlinx.serialization.Serializable

@Serializable
data class RequestRef(
    val method: String,
    val urlTemplate: String,
    val status: Int? = null,
    val entryId: String? = null,
)
