/*
 * Sets up the shared helper-process recorder for macOS. It passes the platform name, the bundled
 * helper resource path, the recorder root and any override or installed helper path straight to
 * HelperRecorder.
 */
package com.quameren.recorder.platform

import java.nio.file.Path

/**
 * macOS recorder: runs the bundled native helper (ipek-recorder-helper) and
 * routes its events.
 */
class MacRecorder(
    recorderPath: Path,
    helperOverride: Path? = System.getenv("IPEK_RECORDER_HELPER")?.let { Path.of(it) },
    pingIntervalMs: Long = 10_000,
    helperCommand: List<String>? = null,
    helperFile: Path? = null,
) : HelperRecorder(
    platformName = "macos",
    helperResource = HELPER_RESOURCE,
    helperRoot = recorderPath,
    helperOverride = helperOverride,
    pingIntervalMs = pingIntervalMs,
    helperCommand = helperCommand,
    installedHelper = helperFile,
) {
    companion object {
        /**
         * RecorderPlatforms takes the text after this path's last slash as the installed helper's
         * file name.
         */
        const val HELPER_RESOURCE = "/bin/macos/ipek-recorder-helper"
    }
}
