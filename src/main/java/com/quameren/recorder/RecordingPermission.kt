package com.quameren.recorder

/**
 * A permission recording needs.
 */
public enum class RecordingPermission(
    public val wireName: String,
    public val settingsPane: String,
    public val windowsSettingsUri: String,
) {
    SCREEN("screen", "Privacy_ScreenCapture", "ms-settings:privacy"),
    ACCESSIBILITY("accessibility", "Privacy_Accessibility", "ms-settings:privacy"),
    INPUT("input", "Privacy_ListenEvent", "ms-settings:privacy"),
    MICROPHONE("microphone", "Privacy_Microphone", "ms-settings:privacy-microphone"),
    ;

    /**
     * A null status counts as not granted for every permission.
     */
    public fun isGranted(status: PermissionStatus?): Boolean = when (this) {
        SCREEN -> status?.screenRecording ?: false
        ACCESSIBILITY -> status?.accessibility ?: false
        INPUT -> status?.inputMonitoring ?: false
        // Microphone is granted only when its status is exactly "authorized"; any other value or
        // null is denied.
        MICROPHONE -> status?.microphone == "authorized"
    }
}
