package com.quameren.recorder

/** Which recording permissions are granted; the microphone carries the system's own status word. */
data class PermissionStatus(
    val screenRecording: Boolean,
    val accessibility: Boolean,
    val inputMonitoring: Boolean,
    val microphone: String,
) {
    companion object {
        /**
         * The microphone's status word when granted is "authorized"; a permission check expects
         * this when nothing is denied.
         */
        val ALL_GRANTED = PermissionStatus(true, true, true, "authorized")
    }
}
