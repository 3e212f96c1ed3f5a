/*
 * Exception for transcription failures, carrying a message and an optional underlying cause.
 */
package com.quameren.recorder.audio

class TranscriptionException(message: String, cause: Throwable? = null) : Exception(message, cause)
