package com.quameren.recorder

/**
 * The secure-field verdict for a single event. `UNKNOWN` is used when the verdict cannot be
 * determined.
 */
enum class SecureState { TRUE, FALSE, UNKNOWN }
