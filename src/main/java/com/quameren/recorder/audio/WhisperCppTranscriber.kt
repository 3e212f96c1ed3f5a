package com.quameren.recorder.audio

import com.quameren.recorder.platform.NativeLaunch
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.io.path.readText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

/**
 * Transcribes locally with whisper.cpp's `whisper-cli`, run as a separate process.
 *
 * A hung or crashed engine must not freeze the app, so the process has a wall-clock timeout, is
 * torn down on cancellation, and surfaces anything other than exit code 0 as [TranscriptionException].
 *
 * Progress is parsed from the engine's output (`-pp`), with stderr merged into stdout.
 */
class WhisperCppTranscriber(
    private val binary: Path,
    private val model: Path,
    private val threads: Int = Runtime.getRuntime().availableProcessors().coerceIn(2, 8),
    private val timeoutMs: Long = 30 * 60 * 1000L,
    private val startProcess: (ProcessBuilder) -> Process = { it.start() },
) : Transcriber {

    override suspend fun transcribe(
        wav: Path,
        languageHint: String?,
        progress: (Float) -> Unit,
    ): Transcript = withContext(Dispatchers.IO) {
        // createTempFile reserves a unique name, and deleting it leaves only the name for
        // whisper-cli's "-of" base. The engine writes "<base>.json", which is the file cleaned up
        // in the outer finally.
        val outputBase = Files.createTempFile("ipek-whisper", "")
        Files.deleteIfExists(outputBase)

        val command = listOf(
            binary.toString(),
            "-m", model.toString(),
            "-f", wav.toString(),
            "-oj",
            "-of", outputBase.toString(),
            // Let whisper detect the language when no hint is given.
            "-l", languageHint?.takeIf { it.isNotBlank() } ?: "auto",
            // No maximum segment length.
            "-ml", "0",
            // Split segments on word boundaries.
            "-sow",
            "-t", threads.toString(),
            "-pp",
            "-np",
        )

        // Declared before the try so the finally can delete a partial or finished transcript
        // whether or not the run succeeds.
        val jsonFile = Path.of("$outputBase.json")
        try {
            val process = try {
                startProcess(
                    ProcessBuilder(command)
                        .directory(binary.parent?.toFile())
                        .redirectErrorStream(true),
                )
            } catch (e: IOException) {
                // A launch failure, such as a missing or non-executable binary, is reported as a
                // TranscriptionException with a readable cause, not a raw IOException.
                throw TranscriptionException(
                    NativeLaunch.explain("the speech-to-text engine (whisper.cpp)", e),
                    e,
                )
            }

            // The engine gets no input.
            process.outputStream.close()

            // Drain the engine's output while it runs so a full pipe can't block it, reporting
            // progress lines along the way.
            val reader = Thread({
                process.inputStream.bufferedReader().useLines { lines ->
                    for (line in lines) parseProgress(line)?.let(progress)
                }
            }, "whisper-output").apply { isDaemon = true }
            reader.start()

            try {
                // 16 kHz, 16-bit mono audio is 32 bytes per millisecond.
                val audioMs = (Files.size(wav) - WAV_HEADER_BYTES).coerceAtLeast(0L) / 32
                // The deadline is the larger of the fixed timeout and three times the audio
                // length. With the 30-minute default, only audio longer than 10 minutes raises the
                // limit.
                val deadline = System.currentTimeMillis() +
                    maxOf(timeoutMs, audioMs * TIMEOUT_PER_AUDIO)
                // Polling in 200 ms steps lets cancellation and the deadline be checked while the
                // engine runs, instead of blocking until it exits.
                while (!process.waitFor(200, TimeUnit.MILLISECONDS)) {
                    coroutineContext.ensureActive()
                    if (System.currentTimeMillis() > deadline) {
                        throw TranscriptionException("Transcription timed out")
                    }
                }
            } finally {
                // This runs on timeout, cancellation and normal exit alike, so the engine is never
                // left running after this call returns or throws.
                if (process.isAlive) {
                    process.destroyForcibly()
                    process.waitFor(1, TimeUnit.SECONDS)
                }
                // The join is bounded, so a reader still blocked on the stream cannot hold up the
                // caller; the reader is a daemon thread.
                reader.join(1_000)
            }

            // exitValue() is only reached once the process has exited, because the wait loop
            // either returns on exit or throws.
            if (process.exitValue() != 0) {
                throw TranscriptionException("whisper-cli failed (exit ${process.exitValue()}). Try Transcribe again.")
            }
            if (!Files.exists(jsonFile)) {
                throw TranscriptionException("whisper-cli returned no transcript. Try Transcribe again.")
            }

            val transcript = try {
                // A JSON syntax error from kotlinx.serialization is an IllegalArgumentException,
                // and so is a non-object root via jsonObject; both become a TranscriptionException
                // here.
                parseOutput(jsonFile.readText(), model.fileName.toString())
            } catch (e: IllegalArgumentException) {
                throw TranscriptionException("whisper-cli returned an invalid transcript. Try Transcribe again.")
            }
            // Progress is reported as 1 only after the transcript parses, so a failed parse never
            // shows as complete.
            progress(1f)
            transcript
        } finally {
            Files.deleteIfExists(jsonFile)
        }
    }

    companion object {

        /**
         * Lenient reading of whisper-cli's JSON: unknown fields are ignored, segment times are read
         * from whichever form is present (`offsets` in ms, or `timestamps` as text), and bracketed
         * or parenthesized noise markers like "[ Silence ]" are dropped.
         */
        fun parseOutput(text: String, modelName: String? = null): Transcript {
            val root = json.parseToJsonElement(text).jsonObject
            val language = ((root["result"] as? JsonObject)?.get("language") as? JsonPrimitive)?.contentOrNull
                ?: ((root["params"] as? JsonObject)?.get("language") as? JsonPrimitive)?.contentOrNull
                ?: "unknown"

            val segments = (root["transcription"] as? JsonArray).orEmpty().mapNotNull { element ->
                val segment = element as? JsonObject ?: return@mapNotNull null
                val offsets = segment["offsets"] as? JsonObject
                val timestamps = segment["timestamps"] as? JsonObject
                // Numeric offsets win over text timestamps. A segment with neither start form is
                // dropped, while a missing end falls back to the start, giving a zero-length
                // segment.
                val from = (offsets?.get("from") as? JsonPrimitive)?.longOrNull
                    ?: parseTimestamp(timestamps?.get("from"))
                    ?: return@mapNotNull null
                val to = (offsets?.get("to") as? JsonPrimitive)?.longOrNull
                    ?: parseTimestamp(timestamps?.get("to"))
                    ?: from
                val text = (segment["text"] as? JsonPrimitive)?.contentOrNull?.trim().orEmpty()
                // Empty text is dropped as well as whole-segment markers like "[ Silence ]" or
                // "(music)".
                if (text.isEmpty() || isNoiseMarker(text)) null
                else Transcript.Segment(from, to, text, null)
            }

            return Transcript(
                language = language,
                segments = segments,
                engine = "whisper.cpp",
                model = modelName,
            )
        }

        /** "progress = 10%" style progress lines, or null if the line isn't progress. */
        fun parseProgress(line: String): Float? {
            val match = PROGRESS.find(line) ?: return null
            val percent = match.groupValues[1].toIntOrNull() ?: return null
            // The value is clamped to 0..1, so a reading such as "progress = 150%" reports 1.
            return (percent / 100f).coerceIn(0f, 1f)
        }

        private val json = Json { ignoreUnknownKeys = true }
        private val PROGRESS = Regex("""progress\s*=\s*(\d+)%""")

        private fun parseTimestamp(element: JsonElement?): Long? {
            val text = (element as? JsonPrimitive)?.contentOrNull ?: return null
            // Example: "00:01:02,5" pads the fraction to "500" and gives 62,500 ms.
            // "00:00:01.1234" cuts it to "123" and gives 1,123 ms.
            val match = Regex("""(\d+):(\d+):(\d+)[,.](\d+)""").matchEntire(text) ?: return null
            val (h, m, s, ms) = match.destructured
            // Pad or cut the fraction to three digits so it reads as milliseconds.
            return ((h.toLong() * 60 + m.toLong()) * 60 + s.toLong()) * 1000 +
                ms.padEnd(3, '0').take(3).toLong()
        }

        private fun isNoiseMarker(text: String): Boolean =
            (text.startsWith("[") && text.endsWith("]")) || (text.startsWith("(") && text.endsWith(")"))

        /**
         * Resolves `whisper-cli`; returns null when none is found.
         *
         * Order: the explicit path, then IPEK_WHISPER_CLI, then the bundled copy, then common Unix
         * install locations, then PATH.
         */
        fun findBinary(explicit: Path? = null, bundled: Path? = null, windows: Boolean = isWindows()): Path? {
            explicit?.takeIf(::isRunnable)?.let { return it }
            System.getenv("IPEK_WHISPER_CLI")?.takeIf(String::isNotBlank)
                ?.let { Path.of(it).takeIf(::isRunnable) }
                ?.let { return it }
            bundled?.takeIf(::isRunnable)?.let { return it }

            val exe = if (windows) "whisper-cli.exe" else "whisper-cli"

            // Common Unix install locations; not probed on Windows.
            if (!windows) {
                listOf("/opt/homebrew/bin/whisper-cli", "/usr/local/bin/whisper-cli", "/usr/bin/whisper-cli")
                    .map(Path::of)
                    .firstOrNull(::isRunnable)
                    ?.let { return it }
            }

            // The executable name is tried in each PATH entry in order, and the first runnable one
            // wins. Surrounding quotes are stripped, and entries that do not form a valid path are
            // skipped.
            return System.getenv("PATH").orEmpty()
                .split(File.pathSeparator)
                .filter(String::isNotBlank)
                .mapNotNull { runCatching { Path.of(it.trim('"'), exe) }.getOrNull() }
                .firstOrNull(::isRunnable)
        }

        /** True when the `os.name` system property names Windows. */
        fun isWindows(): Boolean = System.getProperty("os.name").orEmpty().lowercase().startsWith("windows")

        /**
         * The path must be a regular file, so a directory with execute permission is never
         * accepted.
         */
        private fun isRunnable(path: Path) = Files.isRegularFile(path) && Files.isExecutable(path)

        private const val WAV_HEADER_BYTES = 44L

        /** Milliseconds of allowed transcription time per millisecond of audio. */
        private const val TIMEOUT_PER_AUDIO = 3L
    }
}
