package com.quameren.recorder

/** Which displays are captured. */
sealed interface DisplaySelection {
    /**
     * Every display is captured. This is CaptureConfig's default.
     */
    data object All : DisplaySelection
    data object Main : DisplaySelection
}
