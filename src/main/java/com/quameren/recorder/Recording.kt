package com.quameren.recorder

import com.quameren.recorder.audio.Transcript
import java.nio.file.Path

/**
 * A recording on disk.
 *
 * [events] is loaded lazily; frames are located on demand via [framePath].
 */
public class Recording internal constructor(
    /** The recording directory. */
    public val dir: Path,
    public val manifest: RecordingManifest,
    private val eventsLoader: () -> List<RecorderEvent>,
    /**
     * The transcript, if the recording was transcribed — `null` when it has none.
     */
    public val transcript: Transcript?,
) {
    /**
     * The whole timeline, in order. Loaded on first access and cached.
     */
    public val events: List<RecorderEvent> by lazy { eventsLoader() }

    /** `true` if the recording was interrupted or its end time was never written. */
    public val isIncomplete: Boolean get() = manifest.endedAt == null || manifest.incomplete

    /**
     * The recording's duration: the value recorded in the manifest if present, otherwise the
     * latest event timestamp.
     */
    public val durationMs: Long
        get() = manifest.durationMs ?: events.maxOfOrNull { it.t } ?: 0

    /**
     * The path of the named frame inside the recording's frames directory.
     */
    public fun framePath(name: String): Path = dir.resolve(RecordingFiles.FRAMES_DIR).resolve(name)
}
