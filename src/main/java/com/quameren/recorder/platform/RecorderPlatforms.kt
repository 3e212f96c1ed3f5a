/*
 * Chooses the native recorder for the running operating system from the os.name property, and
 * builds its helper paths from the application root.
 */
package com.quameren.recorder.platform

import com.quameren.recorder.RecorderPlatform
import com.quameren.recorder.UnsupportedPlatformException
import java.nio.file.Path

object RecorderPlatforms {

    /**
     * Read on every access and lowercased, so the checks ignore case. A missing property becomes
     * empty and matches neither OS.
     */
    private val osName: String
        get() = System.getProperty("os.name", "").lowercase()

    /**
     * Matches any name containing "mac", such as "mac os x". It is checked before Windows.
     */
    fun isMac(): Boolean = "mac" in osName

    fun isWindows(): Boolean = osName.startsWith("windows")

    const val WINDOWS_HELPER = "ipek-recorder-helper.exe"

    /**
     * Picks the capture implementation for the current OS. When [helperDir] is
     * null, the helper location may be overridden through IPEK_RECORDER_HELPER.
     */
    fun forCurrentOs(root: Path, helperDir: Path? = null): RecorderPlatform {
        val recorderPath = root.resolve("bin").resolve("recorder")
        // Passing an explicit helperDir turns off the environment override. Both recorders then
        // get their installed file from helperDir, for example helperDir/ipek-recorder-helper on
        // macOS.
        val helperOverride = if (helperDir == null) System.getenv("IPEK_RECORDER_HELPER")?.let { Path.of(it) } else null
        // Any other OS throws UnsupportedPlatformException carrying the raw os.name.
        return when {
            isMac() -> MacRecorder(
                recorderPath,
                helperOverride = helperOverride,
                helperFile = helperDir?.resolve(MacRecorder.HELPER_RESOURCE.substringAfterLast('/')),
            )
            isWindows() -> WindowsRecorder(
                recorderPath,
                helperOverride = helperOverride,
                helperFile = helperDir?.resolve(WINDOWS_HELPER),
            )
            else -> throw UnsupportedPlatformException(System.getProperty("os.name").orEmpty())
        }
    }
}
