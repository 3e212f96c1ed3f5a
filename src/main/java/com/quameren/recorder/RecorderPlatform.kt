package com.quameren.recorder

/** A source of capture events: the native helper on macOS or Windows, or a replayed recording. */
interface RecorderPlatform {
    /**
     * Written to the manifest's platform field, e.g. "macos" or "windows".
     */
    val platformName: String

    /** The permissions this platform lets the app ask for. */
    val grantablePermissions: List<RecordingPermission> get() = RecordingPermission.entries

    suspend fun checkPermissions(): PermissionStatus

    /**
     * Returns the status after asking. requestPermission falls back to this unless overridden.
     */
    suspend fun requestPermissions(): PermissionStatus

    /** Requests one permission; by default the same as requesting them all. */
    suspend fun requestPermission(permission: RecordingPermission): PermissionStatus = requestPermissions()

    /**
     * Starts capturing into [CaptureConfig.framesDir]; every event goes to [onEvent]. Throws
     * [RecorderStartException] when capture cannot begin.
     */
    fun start(config: CaptureConfig, onEvent: (RecorderEvent) -> Unit): CaptureHandle
}
