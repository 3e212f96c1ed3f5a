package com.quameren.recorder

import kotlinx.serialization.Serializable

/** The accessibility element an input event landed on; [path] runs from the window down. */
@Serializable
data class AxElement(
    val role: String? = null,
    val title: String? = null,
    val description: String? = null,
    val identifier: String? = null,
    val value: String? = null,
    val secure: Boolean? = null,
    val path: List<String>? = null,
)
