package com.quameren.recorder

/** Finalises the session after the recorder stopped; a failure to save becomes a failed state. */
internal suspend fun RecordingSession.handleEvent2(
    normal: Boolean,
    ev: RecorderEvent,
) {
    val reason = if (normal) {
        null
    } else {
        // A fatal error's message takes precedence; otherwise the event must be a Stopped event,
        // or the cast throws.
        fatalError?.message
            ?: "Recorder stopped unexpectedly (${(ev as RecorderEvent.Stopped).reason})"
    }

    try {
        finalize(
            transcript = null,
            incomplete = !normal,
            error = reason,
        )
    } catch (exn: Exception) {
        // A save failure leaves no partial directory to offer, so partialDir is null.
        _state.value = RecordingSession.SessionState.Failed(
            error = RecordingSession.SessionError.Other(exn.message ?: "The recording could not be saved"),
            partialDir = null,
        )
    }
}
