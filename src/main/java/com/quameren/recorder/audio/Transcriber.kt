package com.quameren.recorder.audio

import java.nio.file.Path

/** Turns recorded speech into a [Transcript]; failures throw [TranscriptionException]. */
interface Transcriber {
    /** [progress] receives values from 0 to 1; a null [languageHint] lets the engine detect it. */
    suspend fun transcribe(wav: Path, languageHint: String?, progress: (Float) -> Unit = {}): Transcript
}
