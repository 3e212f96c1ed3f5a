package com.quameren.recorder.platform

import com.quameren.recorder.CaptureConfig
import com.quameren.recorder.CaptureHandle
import com.quameren.recorder.PermissionStatus
import com.quameren.recorder.RecorderEvent
import com.quameren.recorder.RecorderPlatform
import com.quameren.recorder.RecordingFiles
import com.quameren.recorder.Recordings
import java.nio.file.Files
import java.nio.file.Path

/**
 * Replays a previously captured recording (events.jsonl plus frames) as if it
 * were a live session.
 *
 * The `started` event carries the current session's `sessionId`, and a
 * `stopped` event is added when the recording has none.
 */
class ReplayRecorder(
    private val sourceDir: Path,
    private val speed: Double = 0.0,
) : RecorderPlatform {

    override val platformName: String = "replay"

    /**
     * Replay touches no devices, so all permissions always count as granted.
     */
    override suspend fun checkPermissions(): PermissionStatus = PermissionStatus.ALL_GRANTED

    override suspend fun requestPermissions(): PermissionStatus = PermissionStatus.ALL_GRANTED

    override fun start(config: CaptureConfig, onEvent: (RecorderEvent) -> Unit): CaptureHandle {
        // The whole events file is read before the thread starts, so a read failure surfaces from
        // start itself.
        val events = Recordings.readEvents(sourceDir.resolve(RecordingFiles.EVENTS))
        // Ensures the destination exists before the first frame copy runs on the replay thread.
        Files.createDirectories(config.framesDir)
        return ReplayHandle(
            events = events,
            sourceFrames = sourceDir.resolve(RecordingFiles.FRAMES_DIR),
            config = config,
            sink = onEvent,
            speed = speed,
        ).also { it.begin() }
    }
}
