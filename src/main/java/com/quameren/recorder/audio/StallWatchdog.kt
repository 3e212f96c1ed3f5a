package com.quameren.recorder.audio

import java.io.InputStream
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.delay

/** Sets the stalled flag once no bytes have arrived for stallTimeoutMs; always closes the input when it ends. */
internal suspend fun stallWatchdog(
    store: WhisperModelStore,
    lastData: AtomicLong,
    stalled: AtomicBoolean,
    input: InputStream,
) {
    try {
        while (true) {
            // Wakes at most once a second, or sooner when the timeout is shorter, so a stall is
            // flagged at most one period late.
            delay(minOf(1_000, store.stallTimeoutMs))
            if (System.nanoTime() - lastData.get() > store.stallTimeoutMs * 1_000_000) {
                stalled.set(true)
                return
            }
        }
    } finally {
        // Closing the input unblocks a reader stuck in read, and also runs when the coroutine is
        // cancelled.
        runCatching { input.close() }
    }
}
