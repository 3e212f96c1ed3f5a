package com.quameren.recorder

import com.quameren.recorder.RecordingSession.SessionError
import com.quameren.recorder.RecordingSession.SessionState
import com.quameren.recorder.audio.AudioCapture
import com.quameren.recorder.audio.AudioResult
import com.quameren.recorder.platform.HelperRecorder
import com.quameren.recorder.platform.MacRecorder
import com.quameren.recorder.platform.RecorderPlatforms
import com.quameren.recorder.platform.WindowsRecorder
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.Path
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

/**
 * Resolved against the working directory, so these tests must run from the module root to find the
 * stub.
 */
val STUB_HELPER: String = Path.of("stubs/recorder-helper").toAbsolutePath().toString()

/** Waits until the session has ended, Stopped or Failed. */
fun RecordingSession.ended(): SessionState = runBlocking {
    // Gives up after 15 s, so a session that never ends fails the test instead of hanging.
    withTimeout(15_000) { state.first { it is SessionState.Stopped || it is SessionState.Failed } }
}

class RecordingSessionTest {
    @TempDir lateinit var root: Path

    /**
     * The stub runs through env, so each argument such as RECORDER_STUB_DENY=screen sets its
     * behaviour for that run only.
     */
    private fun helper(vararg env: String, pingIntervalMs: Long = 10_000) = HelperRecorder(
        "macos", MacRecorder.HELPER_RESOURCE, root.resolve("helpers"), helperOverride = null,
        pingIntervalMs = pingIntervalMs, helperCommand = listOf("env", *env, STUB_HELPER),
    )

    private fun events(dir: Path) = Recordings.readEvents(dir.resolve(RecordingFiles.EVENTS))

    @Test
    fun `records a live session through the helper`() = runBlocking {
        val dir = root.resolve("rec-1")
        // A short ping interval, so that heartbeats appear within the 300 ms wait below.
        val session = RecordingSession(helper(pingIntervalMs = 100))
        session.start(dir, CaptureConfig(sessionId = "s1"), mapOf("case" to "demo"))
        assertInstanceOf(SessionState.Recording::class.java, session.state.value)
        session.pause()
        assertInstanceOf(SessionState.Paused::class.java, session.state.value)
        session.resume()
        assertInstanceOf(SessionState.Recording::class.java, session.state.value)
        session.mark("here")
        Thread.sleep(300)
        val recording = session.stop()
        assertEquals(SessionState.Stopped(recording), session.state.value)

        val manifest = Recordings.load(dir).manifest
        assertEquals("rec-1", manifest.recordingId)
        assertEquals("macos", manifest.platform)
        assertEquals("1.0.0", manifest.helperVersion)
        assertEquals(mapOf("case" to "demo"), manifest.labels)
        assertEquals(1, manifest.displays.size)
        assertFalse(manifest.incomplete)
        assertTrue(manifest.endedAt != null && manifest.durationMs != null)
        val written = events(dir)
        // Every line written counts as one event, so stats.events equals the log's length.
        assertEquals(written.size.toLong(), manifest.stats!!.events)
        assertEquals(1, manifest.stats!!.frames)
        // seq must run 1..n with no gap or repeat.
        assertEquals((1L..written.size).toList(), written.map { it.seq })
        assertEquals("s1", (written.first() as RecorderEvent.Started).sessionId)
        assertTrue(listOf("paused", "resumed", "marker", "heartbeat").all { type -> written.any { it.type == type } })
        // A stop() through the session is recorded with reason "command".
        assertEquals("command", (written.last() as RecorderEvent.Stopped).reason)
        assertTrue(Files.exists(recording.framePath("f000001.png")))
        // The helper's stderr is kept in the recording directory.
        assertTrue(Files.size(dir.resolve(RecordingFiles.STDERR_LOG)) > 0)
    }

    @Test
    fun `a helper that is missing, refused, incompatible or killed, or a failed write, ends the session as failed`() = runBlocking {
        // A command that cannot be run fails start() itself with HELPER_MISSING, and the session
        // ends Failed with no recording.
        val missing = RecordingSession(HelperRecorder("macos", "/none", root, null, helperCommand = listOf("/no/such/helper")))
        val error = assertThrows<RecorderStartException> { runBlocking { missing.start(root.resolve("m"), CaptureConfig("m")) } }
        assertEquals(RecorderStartException.Reason.HELPER_MISSING, error.reason)
        assertEquals(SessionState.Failed(SessionError.Other(error.message!!), null), missing.state.value)

        // A denied permission does not throw from start(); the session ends Failed later, with an
        // incomplete recording.
        val denied = RecordingSession(helper("RECORDER_STUB_DENY=screen"))
        denied.start(root.resolve("d"), CaptureConfig("d"))
        val deniedEnd = denied.ended() as SessionState.Failed
        assertInstanceOf(SessionError.PermissionDenied::class.java, deniedEnd.error)
        assertTrue(deniedEnd.recording!!.manifest.incomplete)

        // Only 1.x helpers are accepted, so 2.1.0 is refused after the helper has started.
        val old = RecordingSession(helper("RECORDER_STUB_VERSION=2.1.0"))
        old.start(root.resolve("v"), CaptureConfig("v"))
        val oldEnd = old.ended() as SessionState.Failed
        assertEquals(SessionError.Other("Recorder helper 2.1.0 is not compatible (expected 1.x)"), oldEnd.error)

        val dir = root.resolve("k")
        val killed = RecordingSession(helper())
        killed.start(dir, CaptureConfig("k"))
        // Waits for the first frame, so the helper is capturing before it is killed.
        withTimeout(5_000) { while (events(dir).none { it is RecorderEvent.Frame }) Thread.sleep(20) }
        // destroyForcibly sends SIGKILL, which is reported as exit 137 (128 + 9).
        ProcessHandle.current().descendants()
            .filter { it.info().commandLine().orElse("").contains("recorder-helper") }
            .forEach { it.destroyForcibly() }
        val killedEnd = killed.ended() as SessionState.Failed
        assertEquals(SessionError.HelperCrashed("Recorder stopped unexpectedly (exit:137)"), killedEnd.error)
        assertTrue(Recordings.load(dir).isIncomplete)
        // When the helper dies, the log still ends with a Stopped event whose reason is the exit
        // code.
        assertEquals("exit:137", (events(dir).last() as RecorderEvent.Stopped).reason)

        // an events log whose reader goes away fails the next write, as a full disk does
        val broken = Files.createDirectories(root.resolve("w"))
        val log = broken.resolve(RecordingFiles.EVENTS)
        // A named pipe takes the place of events.jsonl, so writes can be made to fail. This needs
        // mkfifo.
        check(ProcessBuilder("mkfifo", log.toString()).start().waitFor() == 0)
        // After one line the reader closes its end, so the session's next write fails with Broken
        // pipe.
        val reader = thread {
            Files.newBufferedReader(log).use { it.readLine() }
            FileOutputStream(log.toFile()).close()
        }
        val writing = RecordingSession(helper())
        writing.start(broken, CaptureConfig("w"))
        val writingEnd = writing.ended() as SessionState.Failed
        reader.join()
        // A failed write is reported as DiskFull, carrying the I/O error's message.
        assertEquals(SessionError.DiskFull("Could not write the recording: Broken pipe"), writingEnd.error)
        assertTrue(writingEnd.recording!!.isIncomplete)
    }

    @Test
    fun `checks and requests permissions through the helper`() = runBlocking {
        assertEquals(PermissionStatus.ALL_GRANTED, helper().checkPermissions())
        assertEquals(PermissionStatus.ALL_GRANTED, helper().requestPermissions())
        // Asking for one permission still returns the whole status. Denying microphone and input
        // leaves screen and accessibility granted.
        val status = helper("RECORDER_STUB_DENY=microphone,input").requestPermission(RecordingPermission.MICROPHONE)
        assertEquals(PermissionStatus(true, true, false, "denied"), status)
        assertEquals(
            listOf(true, true, false, false),
            RecordingPermission.entries.map { it.isGranted(status) },
        )
        // No status at all counts as not granted.
        assertFalse(RecordingPermission.SCREEN.isGranted(null))
        // `false` exits 1 with no output, so the check fails with that exit code in its message.
        val failing = HelperRecorder("macos", "/none", root, null, helperCommand = listOf("false"))
        val error = assertThrows<IllegalStateException> { runBlocking { failing.checkPermissions() } }
        assertTrue(error.message!!.startsWith("The recorder helper could not check permissions (exit 1)"))
    }

    /**
     * Swaps os.name for the call and always restores it, even when pick throws.
     */
    private fun <T> onOs(name: String, pick: () -> T): T {
        val os = System.getProperty("os.name")
        System.setProperty("os.name", name)
        try {
            return pick()
        } finally {
            System.setProperty("os.name", os)
        }
    }

    @Test
    fun `picks the recorder for this OS and unpacks the bundled helper`() {
        // Only macOS and Windows are supported.
        assertThrows<UnsupportedPlatformException> { onOs("Linux") { RecorderPlatforms.forCurrentOs(root) } }
        val mac = onOs("Mac OS X") { RecorderPlatforms.forCurrentOs(root) }
        assertInstanceOf(MacRecorder::class.java, mac)
        // With no helper resource on the classpath, helperBinary() throws HELPER_MISSING.
        val noHelper = assertThrows<RecorderStartException> { (mac as HelperRecorder).helperBinary() }
        assertEquals(RecorderStartException.Reason.HELPER_MISSING, noHelper.reason)

        val helperDir = Files.createDirectories(root.resolve("installed"))
        Files.copy(Path.of(STUB_HELPER), helperDir.resolve(RecorderPlatforms.WINDOWS_HELPER))
        // A helper directory given explicitly is used as is, without unpacking.
        val windows = onOs("Windows 11") { RecorderPlatforms.forCurrentOs(root, helperDir) }
        assertInstanceOf(WindowsRecorder::class.java, windows)
        // On Windows only the microphone can be requested.
        assertEquals(listOf(RecordingPermission.MICROPHONE), windows.grantablePermissions)
        val session = RecordingSession(windows)
        runBlocking {
            session.start(root.resolve("win"), CaptureConfig("w"))
            assertEquals("windows", session.stop().manifest.platform)
        }
        assertInstanceOf(SessionState.Stopped::class.java, session.state.value)

        val helpers = root.resolve("helpers")
        // An earlier unpack directory, which unpacking must delete.
        val stale = Files.createDirectories(helpers.resolve("0123456789ab"))
        // A test resource is unpacked as if it were the helper binary.
        val bundled = HelperRecorder("macos", "/recording/manifest.json", helpers, helperOverride = null)
        val unpacked = bundled.helperBinary()
        assertEquals(Path.of(javaClass.getResource("/recording/manifest.json")!!.toURI()).let(Files::readAllBytes).toList(),
            Files.readAllBytes(unpacked).toList())
        // Unpacked into a directory named by 12 hex digits and marked executable.
        assertTrue(unpacked.parent.fileName.toString().matches(Regex("[0-9a-f]{12}")) && Files.isExecutable(unpacked))
        assertFalse(Files.exists(stale))
        // A second call with an intact file must not rewrite it, so the modification time stays
        // the same.
        val unpackedAt = Files.getLastModifiedTime(unpacked)
        // Sleeps so that a rewrite would show a later modification time.
        Thread.sleep(20)
        assertEquals(unpacked, bundled.helperBinary())
        assertEquals(unpackedAt, Files.getLastModifiedTime(unpacked))
        // A changed file is detected and restored at the same path.
        Files.writeString(unpacked, "damaged")
        assertEquals(unpacked, bundled.helperBinary())
        assertNotEquals("damaged", Files.readString(unpacked))
        // A resource path that does not exist is HELPER_MISSING too.
        val none = assertThrows<RecorderStartException> { HelperRecorder("macos", "/bin/none", helpers, null).helperBinary() }
        assertEquals(RecorderStartException.Reason.HELPER_MISSING, none.reason)
    }

    /** An AudioCapture whose position the test moves by hand. */
    private class ManualAudio(private val starts: Boolean) : AudioCapture {
        /**
         * Settable, so the test decides where each pause and the stop fall in the audio.
         */
        override var positionMs = 0L
        /**
         * starts = false makes the session record the microphone as unavailable.
         */
        override fun start(target: Path) = starts
        override fun pause() {}
        override fun resume() {}
        override fun stop() = AudioResult(positionMs)
    }

    @Test
    fun `records audio segments beside the events`() = runBlocking {
        val audio = ManualAudio(starts = true)
        val session = RecordingSession(helper(), audio)
        session.start(root.resolve("a"), CaptureConfig("a"))
        audio.positionMs = 500
        session.pause()
        session.resume()
        audio.positionMs = 1_200
        val info = session.stop().manifest.audio!!
        assertEquals(1_200, info.durationMs)
        // The pause at 500 ms splits the audio into two segments: 0-500 ms and 500-1200 ms.
        assertEquals(listOf(0L to 500L, 500L to 1_200L), info.segments.map { it.wavStartMs to it.wavEndMs })
        // 600 ms into the wav is 100 ms into the second segment, so it maps to that segment's
        // tStart + 100.
        assertEquals(info.segments[1].tStart + 100, info.wavMsToSessionT(600))
        assertEquals(info.segments[0].tStart + 100, info.wavMsToSessionT(100))

        val mute = RecordingSession(helper(), ManualAudio(starts = false))
        mute.start(root.resolve("b"), CaptureConfig("b"))
        // A microphone that fails to start leaves only the error in the manifest.
        assertEquals(AudioInfo(error = "Microphone unavailable"), mute.stop().manifest.audio)
    }
}
