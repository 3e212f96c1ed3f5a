package com.quameren.recorder

/** Capture could not begin. */
class RecorderStartException(
    val reason: Reason,
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause) {
    /**
     * HELPER_MISSING covers both a missing bundled helper and a command that cannot be run.
     */
    enum class Reason { PERMISSION_DENIED, HELPER_MISSING, OTHER }
}
