package com.quameren.recorder

/**
 * On-disk layout of a recording.
 *
 * One recording is one directory:
 * ```
 * <id>/
 *     manifest.json      -- RecordingManifest
 *     events.jsonl       -- one RecorderEvent per line
 *     frames/            -- screenshots referenced from events
 * ```
 */
public object RecordingFiles {
    /**
     * Version of the on-disk layout described above; readers can use it to reject recordings
     * written in a layout they do not understand.
     */
    public const val FORMAT_VERSION: Int = 1

    public const val MANIFEST: String = "manifest.json"

    public const val EVENTS: String = "events.jsonl"

    public const val FRAMES_DIR: String = "frames"

    /**
     * File name of the recorded audio inside the recording directory.
     */
    public const val AUDIO: String = "audio.wav"

    public const val TRANSCRIPT: String = "transcript.json"

    /** Everything the helper wrote to stderr. */
    public const val STDERR_LOG: String = "helper.stderr.log"

    /**
     * Name of a subdirectory inside the recording directory.
     */
    public const val PREPARED_DIR: String = "prepared"
}
