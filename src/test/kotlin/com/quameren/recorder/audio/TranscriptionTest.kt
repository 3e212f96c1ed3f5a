package com.quameren.recorder.audio

import com.quameren.recorder.Recordings
import com.quameren.recorder.TEST_RECORDING
import com.quameren.recorder.timeline.TimelineBuilder
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.concurrent.Executors
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class TranscriptionTest {
    @TempDir lateinit var root: Path

    /**
     * Resolved against the working directory. The stub stands in for the real binary in every test
     * here.
     */
    private val stub = Path.of("stubs/whisper-cli").toAbsolutePath()
    /**
     * Lazy, so the file exists only in tests that touch it. findBinary below relies on it being
     * absent.
     */
    private val model by lazy { Files.writeString(root.resolve("ggml-base.bin"), "model") }

    /**
     * Fails with the command as the message on any nonzero exit. inheritIO shows the tools' own
     * output.
     */
    private fun run(vararg command: String) = check(ProcessBuilder(*command).inheritIO().start().waitFor() == 0) { command.toList() }

    private fun script(name: String, body: String): Path =
        Files.writeString(root.resolve(name), "#!/bin/sh\n$body\n").also { it.toFile().setExecutable(true) }

    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * Compared before and after a failure to prove it left no temp files behind.
     */
    private fun leftovers() = Path.of(System.getProperty("java.io.tmpdir")).listDirectoryEntries("*whisper*")

    @Test
    fun `transcribes speech through whisper-cli and the timeline aligns it`() = runBlocking {
        val spoken = root.resolve("spoken.wav")
        val wav = root.resolve("speech.wav")
        run("espeak-ng", "-w", spoken.toString(), "open the settings page and click the save button")
        run("sox", spoken.toString(), "-r", "16000", "-c", "1", "-b", "16", wav.toString())
        // At 16 kHz, mono and 16 bits there are 32 bytes per millisecond after the 44-byte header,
        // so 96,044 bytes gives 3,000 ms.
        val audioMs = (Files.size(wav) - 44) / 32

        val progress = mutableListOf<Float>()
        val transcript = WhisperCppTranscriber(stub, model).transcribe(wav, "en", progress::add)
        assertEquals(listOf("whisper.cpp", "ggml-base.bin", "en"), listOf(transcript.engine, transcript.model, transcript.language))
        assertTrue(transcript.segments.isNotEmpty() && transcript.fullText.isNotBlank())
        assertTrue(transcript.segments.all { it.startMs <= it.endMs && it.endMs <= audioMs })
        assertEquals(transcript.segments.sortedBy { it.startMs }, transcript.segments)
        assertEquals(1f, progress.last())

        val dir = Files.createDirectories(root.resolve("recording"))
        Files.copy(TEST_RECORDING.resolve("manifest.json"), dir.resolve("manifest.json"))
        Files.copy(TEST_RECORDING.resolve("events.jsonl"), dir.resolve("events.jsonl"))
        Recordings.writeTranscript(dir, transcript)
        val timeline = TimelineBuilder.build(Recordings.load(dir))
        assertEquals(transcript.segments.size, timeline.stats.narrationSegments)
        // Each segment lands in exactly one step, trimmed and in order.
        assertEquals(transcript.segments.map { it.text.trim() }, timeline.steps.flatMap { it.narration }.map { it.text })
    }

    @Test
    fun `engine failures become TranscriptionExceptions and leave nothing behind`() {
        // A WAV that is header only and carries no samples.
        val wav = Files.write(root.resolve("empty.wav"), ByteArray(44))
        val before = leftovers()
        fun failure(binary: Path, modelFile: Path = model, timeoutMs: Long = 60_000) = assertThrows<TranscriptionException> {
            runBlocking { WhisperCppTranscriber(binary, modelFile, timeoutMs = timeoutMs).transcribe(wav, null) {} }
        }
        val missing = failure(root.resolve("no-whisper-cli"))
        assertTrue(missing.message!!.startsWith("the speech-to-text engine (whisper.cpp) is missing"))
        // The stub fails with exit 2 when the model file is missing, and the code is quoted in the
        // message.
        assertEquals("whisper-cli failed (exit 2). Try Transcribe again.", failure(stub, root.resolve("no-model")).message)
        assertEquals("whisper-cli returned no transcript. Try Transcribe again.", failure(script("silent", "exit 0")).message)
        // Skips the arguments up to -of, then writes invalid JSON to the output prefix plus
        // ".json".
        val garbage = script("garbage", "while [ \"\$1\" != -of ]; do shift; done\necho 'not json' > \"\$2.json\"")
        assertEquals("whisper-cli returned an invalid transcript. Try Transcribe again.", failure(garbage).message)
        // exec makes the sleep the child itself, so killing the child ends it.
        val hung = script("hung", "exec sleep 30")
        assertEquals("Transcription timed out", failure(hung, timeoutMs = 300).message)
        // A timeout must not leave a live child process.
        assertFalse(ProcessHandle.current().descendants().anyMatch { it.isAlive })
        assertEquals(before, leftovers())
    }

    @Test
    fun `finds whisper-cli and reads its output leniently`() {
        val other = Files.copy(stub, root.resolve("whisper-cli"))
        // An existing explicit binary wins. A missing one falls back to the bundled binary.
        assertEquals(stub, WhisperCppTranscriber.findBinary(explicit = stub, bundled = other))
        assertEquals(other, WhisperCppTranscriber.findBinary(explicit = root.resolve("none"), bundled = other))
        // A directory as explicit and a bundled file that does not exist give null.
        assertNull(WhisperCppTranscriber.findBinary(explicit = root, bundled = root.resolve("ggml-base.bin")))

        val transcript = WhisperCppTranscriber.parseOutput(
            """{"result":{"language":"de"},"transcription":[
              {"offsets":{"from":0,"to":900},"text":" [ Silence ]"},
              {"timestamps":{"from":"00:00:01,5","to":"00:01:02,250"},"text":" Hallo "},
              {"offsets":{"from":63000},"text":"(music)"},
              {"offsets":{"from":64000},"text":" Ende"}]}""",
        )
        assertEquals("de", transcript.language)
        // Bracketed and parenthesised texts are dropped, and text is trimmed. "00:00:01,5" reads
        // as 1,500 ms. A missing "to" ends the segment at its start.
        assertEquals(listOf(Transcript.Segment(1_500, 62_250, "Hallo"), Transcript.Segment(64_000, 64_000, "Ende")), transcript.segments)
    }

    @Test
    fun `unpacks the bundled whisper-cpp`() {
        assertFalse(BundledWhisperCpp(root.resolve("none")).isBundled)
        assertNull(BundledWhisperCpp(root.resolve("none")).binary())

        val bundle = Files.createDirectories(root.resolve("bundle"))
        val cli = Files.copy(stub, bundle.resolve("whisper-cli"))
        val lib = Files.writeString(bundle.resolve("libwhisper.so"), "library")
        fun list(vararg entries: String) = Files.writeString(bundle.resolve("files.txt"), entries.joinToString("\n"))
        fun entry(file: Path, name: String = file.name) = Files.readAllBytes(file).let { "${sha256(it)} ${it.size} $name" }
        val open = { name: String -> bundle.resolve(name).takeIf(Files::exists)?.let(Files::newInputStream) }

        // Each line is "<sha256> <size> <name>".
        list(entry(cli), entry(lib))
        val target = root.resolve("whisper")
        val stale = Files.createDirectories(target.resolve("b4100"))
        val other = Files.createDirectories(target.resolve("models"))
        val bundled = BundledWhisperCpp(target, windows = false, open = open)
        assertTrue(bundled.isBundled)
        val binary = bundled.binary()!!
        // The unpack directory is named by the first 12 hex digits of the list's hash, so a
        // changed list unpacks afresh.
        assertEquals(sha256(Files.readAllBytes(bundle.resolve("files.txt"))).take(12), binary.parent.name)
        assertTrue(Files.isExecutable(binary) && Files.exists(binary.resolveSibling("libwhisper.so")))
        assertEquals(Files.readString(cli), Files.readString(binary))
        // Another unpack directory is removed, while "models" survives.
        assertFalse(Files.exists(stale))
        assertTrue(Files.exists(other))
        val unpackedAt = Files.getLastModifiedTime(binary)
        // Any rewrite on the second call would now show a newer modification time.
        Thread.sleep(20)
        assertEquals(binary, bundled.binary())
        assertEquals(unpackedAt, Files.getLastModifiedTime(binary))

        val installed = Files.createDirectories(root.resolve("installed"))
        Files.copy(stub, installed.resolve("whisper-cli"))
        // A whisper-cli in the installed directory wins over the bundle.
        assertEquals(installed.resolve("whisper-cli"), BundledWhisperCpp(target, false, open, installed).binary())

        // A name escaping the directory is refused. So are a list without whisper-cli and a
        // whisper-cli entry whose hash and size are the library's.
        for (bad in listOf(listOf(entry(cli), entry(lib, "../libwhisper.so")), listOf(entry(lib)), listOf(entry(lib, "whisper-cli")))) {
            list(*bad.toTypedArray())
            assertThrows<TranscriptionException> { BundledWhisperCpp(root.resolve("fresh"), false, open).binary() }
        }
    }

    @Test
    fun `downloads the speech model with consent and checksum`() {
        // 300,000 bytes in a repeating pattern, so a truncated or reordered download changes the
        // checksum.
        val body = ByteArray(300_000) { (it % 251).toByte() }
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Daemon threads keep a stalled handler from holding the JVM open.
        server.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        server.createContext("/model") { exchange ->
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        // Promises the full length, sends 1,000 bytes, then idles for 3 s, well past the 300 ms
        // stall limit used below.
        server.createContext("/stall") { exchange ->
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.write(body, 0, 1_000)
            exchange.responseBody.flush()
            Thread.sleep(3_000)
            exchange.close()
        }
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            val spec = WhisperModelStore.ModelSpec("tiny", "$base/model", sha256(body), body.size.toLong())
            val dir = root.resolve("models")
            var asked = 0
            val progress = mutableListOf<Float>()
            val store = WhisperModelStore(dir)
            val path = runBlocking { store.ensure(spec, { asked++; true }, progress::add) }
            // The file is named "ggml-" plus the spec name plus ".bin".
            assertEquals(dir.resolve("ggml-tiny.bin"), path)
            assertEquals(body.toList(), Files.readAllBytes(path).toList())
            assertEquals(1f, progress.last())
            assertEquals(path, runBlocking { store.ensure(spec, { asked++; true }) })
            // The second ensure finds the file and asks for no consent.
            assertEquals(1, asked)

            fun failure(spec: WhisperModelStore.ModelSpec, consent: Boolean = true, stallMs: Long = 30_000): String {
                val other = Files.createTempDirectory(root, "models")
                val error = assertThrows<TranscriptionException> {
                    runBlocking { WhisperModelStore(other, stallMs).ensure(spec, { consent }) }
                }
                // Every failure leaves the model directory empty, with no partial file.
                assertEquals(emptyList<Path>(), other.listDirectoryEntries())
                return error.message!!
            }
            assertEquals("Speech model download declined", failure(spec, consent = false))
            assertEquals("Model download failed: HTTP 404", failure(spec.copy(url = "$base/none")))
            // A checksum that does not match the body.
            assertTrue(failure(spec.copy(sha256 = "0".repeat(64))).startsWith("Model checksum mismatch"))
            assertTrue(failure(spec.copy(url = "$base/stall"), stallMs = 300).startsWith("The speech model download stalled"))
        } finally {
            server.stop(0)
        }
    }
}
