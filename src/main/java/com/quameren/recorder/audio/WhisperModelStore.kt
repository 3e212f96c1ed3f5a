/*
 * Keeps one whisper.cpp model file in a models directory and fetches it on demand. ensure returns
 * the path when a file of the expected size exists; otherwise it asks the consent callback and
 * runs download under a mutex. download streams the body to a ".part" file while hashing it,
 * checks the digest and a stall flag shared with a watchdog coroutine, then renames the file onto
 * the final name. Any failure deletes the partial file.
 */
package com.quameren.recorder.audio

import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** On-disk location, integrity, and download of the whisper.cpp model:
 *  first use downloads `ggml-<name>.bin`, verifies the pinned SHA-256
 *  digest, then moves it into place atomically. */
class WhisperModelStore(
    private val modelsDir: Path,
    internal val stallTimeoutMs: Long = 30_000
) {
    /** A downloadable model; the digest check is a hard gate before install. */
    data class ModelSpec(
        val name: String,
        val url: String,
        val sha256: String,
        val sizeBytes: Long
    ) {
        /**
         * Example: name "base" gives "ggml-base.bin"; the download in progress uses the same name
         * plus ".part".
         */
        val fileName: String get() = "ggml-$name.bin"
    }

    companion object {
        private const val STALLED =
            "The speech model download stalled (no data for a while). " +
                "Check your connection and try again."

        /**
         * Default spec for every public method. Its sizeBytes is both the install check and the
         * progress denominator.
         */
        val BASE = ModelSpec(
            name = "base",
            url = "https://huggingface.co/ggerganov/whisper.cpp/resolve/main/ggml-base.bin",
            sha256 = "60ed5bc3dd14eea856493d334349b405782ddcaf0028d4b5df4088345fba2efe",
            sizeBytes = 147_951_465
        )
    }

    /** One download at a time: the first caller fetches, later callers wait
     *  and find the model installed (no duplicate ~140 MB downloads). */
    private val downloadLock = Mutex()

    fun path(spec: ModelSpec = BASE): Path = modelsDir.resolve(spec.fileName)

    /**
     * Checks existence and exact byte count only, not the digest, so any file of the right size
     * counts as installed.
     */
    fun isInstalled(spec: ModelSpec = BASE): Boolean {
        val candidate = path(spec)
        return Files.exists(candidate) && Files.size(candidate) == spec.sizeBytes
    }

    /** Path to a verified installed model, downloading only after [consent]
     *  approves it. Throws TranscriptionException on decline, HTTP error,
     *  stall, or checksum mismatch. */
    suspend fun ensure(
        spec: ModelSpec = BASE,
        consent: suspend (ModelSpec) -> Boolean,
        progress: (Float) -> Unit = {}
    ): Path = withContext(Dispatchers.IO) {
        // isInstalled also checks the size, so a truncated file counts as missing.
        val target = path(spec)
        // Fast path: no consent prompt and no lock when the model is already present.
        if (isInstalled(spec)) return@withContext target
        // Consent is asked before taking the lock, so a caller waiting on another download is
        // still prompted.
        if (!consent(spec)) throw TranscriptionException("Speech model download declined")
        downloadLock.withLock {
            // Re-check under the lock: a caller that waited for another download returns the
            // finished file instead of fetching again.
            if (isInstalled(spec)) target else download(spec, target, progress)
        }
    }

    private suspend fun download(spec: ModelSpec, target: Path, progress: (Float) -> Unit): Path {
        Files.createDirectories(modelsDir)
        // Same directory as the target, so the final move can be an atomic rename.
        val part = modelsDir.resolve("${spec.fileName}.part")
        try {
            val client = HttpClient.newBuilder()
                .followRedirects(HttpClient.Redirect.NORMAL)
                .connectTimeout(Duration.ofSeconds(30))
                .build()
            val request = HttpRequest.newBuilder(URI.create(spec.url))
                .GET().build()
            val response = client.send(request, HttpResponse.BodyHandlers.ofInputStream())
            // A non-2xx response closes the unread stream before failing.
            if (response.statusCode() !in 200..299) {
                response.body().close()
                throw TranscriptionException("Model download failed: HTTP ${response.statusCode()}")
            }
            // coroutineScope waits for the cancelled watchdog child to finish before continuing.
            coroutineScope {
                val lastData = AtomicLong(System.nanoTime())
                val stalled = AtomicBoolean(false)
                val body = response.body()
                val watchdog = launch { stallWatchdog(this@WhisperModelStore, lastData, stalled, body) }
                val digest = MessageDigest.getInstance("SHA-256")
                var received = 0L
                try {
                    Files.newOutputStream(part).use { out ->
                        val buffer = ByteArray(1 shl 16)
                        while (true) {
                            // Checked once per chunk of up to 65,536 bytes, so cancellation stops
                            // the loop even while data keeps flowing.
                            coroutineContext.ensureActive()
                            val read = try {
                                body.read(buffer)
                            } catch (e: IOException) {
                                // A read that fails because the caller cancelled surfaces as
                                // cancellation, not as an I/O error or a stall.
                                coroutineContext.ensureActive()
                                if (stalled.get()) throw TranscriptionException(STALLED)
                                throw e
                            }
                            if (read < 0) break
                            lastData.set(System.nanoTime())
                            out.write(buffer, 0, read)
                            digest.update(buffer, 0, read)
                            received += read
                            // Example: after 73,975,732 of 147,951,465 bytes this reports 0.5. The
                            // cap keeps a body longer than sizeBytes at 1.
                            progress((received.toFloat() / spec.sizeBytes).coerceAtMost(1f))
                        }
                    }
                } finally {
                    // In finally, so the watchdog stops whether the loop ends or throws.
                    watchdog.cancel()
                }
                coroutineContext.ensureActive()
                // A watchdog kill that ends as a clean EOF throws nothing;
                // never trust a truncated body that way.
                if (stalled.get()) throw TranscriptionException(STALLED)
                // Each of the 32 digest bytes becomes two lowercase hex digits. The 64 characters
                // are compared case-insensitively with the pinned value.
                val actual = digest.digest().joinToString("") { "%02x".format(it) }
                if (!actual.equals(spec.sha256, ignoreCase = true)) {
                    throw TranscriptionException("Model checksum mismatch (got $actual)")
                }
            }
            // REPLACE_EXISTING overwrites a wrong-size file left at the target, which isInstalled
            // treated as missing.
            Files.move(
                part, target,
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE
            )
        } catch (e: Throwable) {
            // NonCancellable lets the cleanup run even when the failure is a cancellation. The
            // original exception is then rethrown.
            withContext(NonCancellable) { Files.deleteIfExists(part) }
            throw e
        }
        return target
    }
}
