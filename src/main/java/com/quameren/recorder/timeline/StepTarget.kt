/*
 * Serializable description of a step's target element, where every field is optional and a display
 * label is derived from them.
 */
package com.quameren.recorder.timeline

import kotlinx.serialization.Serializable

/**
 * label has no backing field, so it is never serialized; it is null when title, identifier and
 * value are all null or blank.
 */
@Serializable
data class StepTarget(
    val role: String? = null,
    val title: String? = null,
    val identifier: String? = null,
    val value: String? = null,
    val path: List<String>? = null,
) {

    /** Best human label: title → identifier → value */
    val label: String?
        get() = listOf(title, identifier, value).firstOrNull { !it.isNullOrBlank() }
}
