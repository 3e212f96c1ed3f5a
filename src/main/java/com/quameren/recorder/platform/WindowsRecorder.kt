package com.quameren.recorder.platform

import com.quameren.recorder.RecordingPermission
import java.nio.file.Path

/**
 * Windows recorder: runs the bundled native helper (ipek-recorder-helper.exe)
 * and routes its events. Only the microphone permission is grantable.
 */
class WindowsRecorder(
    recorderPath: Path,
    helperOverride: Path? = System.getenv("IPEK_RECORDER_HELPER")?.let { Path.of(it) },
    pingIntervalMs: Long = 10_000,
    helperCommand: List<String>? = null,
    helperFile: Path? = null,
) : HelperRecorder(
    platformName = "windows",
    helperResource = HELPER_RESOURCE,
    helperRoot = recorderPath,
    helperOverride = helperOverride,
    pingIntervalMs = pingIntervalMs,
    helperCommand = helperCommand,
    installedHelper = helperFile,
) {
    // Only the microphone can be requested here; other permissions cannot be granted through the
    // recorder.
    override val grantablePermissions: List<RecordingPermission> = listOf(RecordingPermission.MICROPHONE)

    // Must match where the build places the .exe on the classpath, or the helper cannot be
    // extracted.
    companion object {
        const val HELPER_RESOURCE = "/bin/windows/ipek-recorder-helper.exe"
    }
}
