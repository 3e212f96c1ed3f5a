package com.quameren.recorder

import kotlinx.serialization.Serializable

/** Counts of secure keys and secure values that redaction dropped from an event. */
@Serializable
data class RedactionInfo(
    val secureKeysDropped: Int = 0,
    val secureValuesDropped: Int = 0,
)
