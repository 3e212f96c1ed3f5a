package com.quameren.recorder

import com.quameren.recorder.RecordingSession.SessionState
import com.quameren.recorder.platform.ReplayRecorder
import com.quameren.recorder.redact.Redactor
import com.quameren.recorder.timeline.FrameOptions
import com.quameren.recorder.timeline.FramePreparer
import com.quameren.recorder.timeline.MomentBuilder
import com.quameren.recorder.timeline.MomentOptions
import com.quameren.recorder.timeline.MomentShot
import com.quameren.recorder.timeline.Point
import com.quameren.recorder.timeline.StepKind
import com.quameren.recorder.timeline.TimelineBuilder
import com.quameren.recorder.timeline.TimelineStats
import java.nio.file.Files
import java.nio.file.Path
import javax.imageio.ImageIO
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

val TEST_RECORDING: Path = Path.of("src/test/resources/recording")

class ReplayTimelineTest {
    @TempDir lateinit var root: Path

    // Each call gets its own temp parent, so two replays in one test never write into the same
    // recording directory.
    private fun replay(speed: Double = 0.0, control: RecordingSession.() -> Unit = {}): Pair<RecordingSession, Path> {
        val dir = Files.createTempDirectory(root, "replay").resolve("recording")
        val session = RecordingSession(ReplayRecorder(TEST_RECORDING, speed))
        runBlocking { session.start(dir, CaptureConfig("new")) }
        // Runs right after start and before anything waits for the end, so pause or stop act on a
        // session that is still replaying.
        session.control()
        return session to dir
    }

    private val source = Recordings.load(TEST_RECORDING)
    private val timeline = TimelineBuilder.build(source)

    @Test
    fun `replays a recording as a live session`() {
        val (session, dir) = replay()
        val recording = (session.ended() as SessionState.Stopped).recording
        val events = recording.events
        // The source holds 32 events and the replay 33, the count CaptureStats reports below.
        assertEquals(source.events.size + 1, events.size)
        assertEquals("new", (events.first() as RecorderEvent.Started).sessionId)
        assertEquals("replayEnded", (events.last() as RecorderEvent.Stopped).reason)
        assertEquals(CaptureStats(events = 33, frames = 6), recording.manifest.stats)
        assertEquals(
            TEST_RECORDING.resolve("frames").listDirectoryEntries().map { it.name }.sorted(),
            dir.resolve("frames").listDirectoryEntries().map { it.name }.sorted(),
        )
    }

    @Test
    fun `a slow replay pauses and stops on request`() {
        val (paused, _) = replay(speed = 100.0) { pause() }
        // Gives the replay time to reach the pause; a replay that ignored it would be Stopped by
        // now.
        Thread.sleep(500)
        assertInstanceOf(SessionState.Paused::class.java, paused.state.value)
        paused.resume()
        assertInstanceOf(SessionState.Stopped::class.java, paused.ended())

        val (slow, _) = replay(speed = 1.0)
        val stopped = runBlocking { slow.stop() }
        assertEquals("command", (stopped.events.last() as RecorderEvent.Stopped).reason)
        // Stopping early leaves fewer events than the source, even with the Stopped event added.
        assertTrue(stopped.events.size < source.events.size)
        assertEquals(SessionState.Stopped(stopped), slow.state.value)
    }

    @Test
    fun `redacts secure input on the way in, and sensitive headers`() {
        val (session, _) = replay()
        val recording = (session.ended() as SessionState.Stopped).recording
        assertEquals(RedactionInfo(secureKeysDropped = 2, secureValuesDropped = 2), recording.manifest.redaction)
        val secure = recording.events.filterIsInstance<RecorderEvent.Key>().filter { it.secure == SecureState.TRUE }
        assertEquals(2, secure.size)
        assertTrue(secure.all { it.text == null && it.valueAfter == null && it.ax!!.value == null })
        // The fixture on disk still holds the secure value, so the session redacts it on the way
        // in.
        assertEquals("s3", source.events.filterIsInstance<RecorderEvent.Key>()[6].ax!!.value)

        val headers = Redactor().redactHeaders(
            mapOf("Authorization" to "Bearer 1", "cookie" to "Bearer 1", "X-Api-Key" to "k", "X-Auth-Token" to "t", "Accept" to "json"),
        )
        // Every header except Accept becomes "<redacted:" plus 8 hex digits, and lowercase
        // "cookie" is caught too.
        assertTrue(headers.filterKeys { it != "Accept" }.values.all { it.matches(Regex("<redacted:[0-9a-f]{8}>")) })
        // Equal values give equal placeholders and different values give different ones.
        assertEquals(headers["Authorization"], headers["cookie"])
        assertFalse(headers["X-Api-Key"] == headers["X-Auth-Token"])
        assertEquals("json", headers["Accept"])
    }

    @Test
    fun `builds the step timeline with narration`() {
        val steps = timeline.steps
        assertEquals(
            listOf("stp_2", "stp_4", "stp_6", "stp_10", "stp_11", "stp_13", "stp_17", "stp_19", "stp_25", "stp_30", "stp_n24000"),
            steps.map { it.id },
        )
        assertEquals(
            listOf(StepKind.APP_SWITCH, StepKind.CLICK, StepKind.TYPE, StepKind.SHORTCUT, StepKind.TYPE, StepKind.SHORTCUT,
                StepKind.APP_SWITCH, StepKind.SCROLL_BURST, StepKind.MARKER, StepKind.CLICK, StepKind.IDLE),
            steps.map { it.kind },
        )
        val compose = steps[1]
        assertEquals(listOf("Compose", "f2.png", "f1.png"), listOf(compose.target?.label, compose.frameFile, compose.frameBefore))
        assertEquals(Point(100.0, 50.0), compose.cursor)
        assertEquals("Let me write to Ann about ticket 98765.", compose.narrationText)
        // Typed text comes from the field's value after typing. The secure step after it carries
        // none.
        assertEquals(listOf("Ho", "return", null, "cmd+s"), listOf(steps[2].typedText, steps[3].shortcut, steps[4].typedText, steps[5].shortcut))
        assertTrue(steps[4].secure)
        // The scroll burst folds 3 events and ends at 8,600 ms.
        assertEquals(8_600L to 3, steps[7].endT to steps[7].eventCount)
        assertEquals("Checkpoint", steps[8].markerLabel)
        assertEquals("That is all.", steps[10].narrationText)
        // The fields are positional. 32 and 11 match the event and step counts above.
        assertEquals(TimelineStats(32, 11, 30_000, 3_000, 2, mapOf("secureInput" to 2), 3, 1, 6, 2), timeline.stats)
        // Switching back to Mail adds a second entry, so apps are not deduplicated.
        assertEquals(listOf("com.example.mail", "com.example.notes", "com.example.mail"), timeline.apps.map { it.bundleId })

        // without the field's value after typing, the raw keys are the text
        val raw = source.events.map { e -> if (e is RecorderEvent.Key) RecorderEventCodec.decode(JsonObject(e.raw - "valueAfter")) else e }
        // With the field's value the step reads "Ho". Without it, the backspace shows as
        // "[backspace]" between the keys.
        assertEquals("Hi[backspace]o", TimelineBuilder.build("raw", raw, null).steps[2].typedText)

        // scrolls that name no app of their own still make one burst in the active app
        val bare = source.events.map { e -> if (e is RecorderEvent.Scroll) RecorderEventCodec.decode(JsonObject(e.raw - "bundleId")) else e }
        val burst = TimelineBuilder.build("bare", bare, null).steps[7]
        assertEquals(Triple("com.example.mail", 8_600L, 3), Triple(burst.bundleId, burst.endT, burst.eventCount))
    }

    @Test
    fun `groups steps into moments`() {
        val moments = MomentBuilder.build(timeline, source.events)
        assertEquals(listOf("stp_2", "stp_17"), moments.map { it.id })
        val (first, second) = moments
        // "…" stands for the actions past the shown limit.
        assertEquals(listOf("switched to Mail", "clicked \"Compose\"", "typed \"Ho\"", "pressed return", "…"), first.actions)
        // The moments do not touch: the first ends at 5,000 ms and the second starts at 7,000 ms.
        assertEquals(listOf(10L, 5_000L, 7_000L, 26_000L), listOf(first.t, first.endT, second.t, second.endT))
        assertEquals("Inbox" to "Search", first.title to second.title)
        assertEquals("Let me write to Ann about ticket 98765.", first.narration)
        // Narration from every step in the moment is joined with single spaces.
        assertEquals("Now send it to ann.lee@mail.example.com. That is all.", second.narration)
        // The marker step stp_25 folds into this moment only because of the default minimum
        // length; see the unfolded build below.
        assertEquals(listOf("stp_17", "stp_19", "stp_25", "stp_30", "stp_n24000"), second.stepIds)
        assertEquals("f6.png", second.frameFile)
        assertEquals(
            listOf(MomentShot("f4.png", "Switched to Mail"), MomentShot("f5.png", "Scrolled"), MomentShot("f6.png", "Clicked \"Send\"")),
            second.shots,
        )

        // with no minimum length the short reply page stays a moment of its own
        val unfolded = MomentBuilder.build(timeline, source.events, MomentOptions(minMomentMs = 0, maxActions = 6))
        // With minMomentMs = 0 and maxActions = 6, the six steps of the first moment fit without
        // "…".
        assertEquals(listOf("stp_2", "stp_17", "stp_25"), unfolded.map { it.id })
        assertEquals(listOf("typed a password", "pressed cmd+s"), unfolded[0].actions.takeLast(2))
    }

    // Every call writes to the same "prepared" directory, which the byte-budget check lists
    // afterwards.
    private fun prepare(options: FrameOptions) = FramePreparer.prepare(source, timeline, options.copy(outputDir = root.resolve("prepared")))

    @Test
    fun `renders step images`() {
        val frames = prepare(FrameOptions(fullMaxWidth = 320))
        // the click and typing steps on f2.png are near-duplicates: only the last of them is kept
        assertEquals(listOf("stp_2", "stp_11", "stp_13", "stp_17", "stp_25", "stp_30"), frames.map { it.stepId })
        val send = frames.last()
        assertEquals(listOf("stp_30.full.png", "stp_30.crop.png", "stp_30.before.png"),
            listOfNotNull(send.fullPath, send.cropPath, send.beforePath).map { it.name })
        val full = ImageIO.read(send.fullPath.toFile())
        // The image is scaled down to fullMaxWidth = 320.
        assertEquals(320 to 200, full.width to full.height)
        val ring = full.getRGB(262, 150)
        // A high red channel and a low green one at this pixel show the ring drawn at the cursor.
        assertTrue((ring shr 16 and 0xFF) > 180 && (ring shr 8 and 0xFF) < 120, "red ring at the cursor")
        for (frame in frames) {
            val files = listOfNotNull(frame.fullPath, frame.cropPath, frame.beforePath)
            // Bytes and tokens cover every file written for the step: full, crop and before
            // together.
            assertEquals(files.sumOf(Files::size), frame.bytes)
            assertEquals(files.sumOf { FramePreparer.tokensFor(ImageIO.read(it.toFile())) }, frame.approxTokens)
        }
    }

    @Test
    fun `budgets shed befores, then crops, then whole steps but never the first or last`() {
        // Six kept steps exceed 5 blocks. Befores and crops go first, then stp_25, and each
        // remaining step keeps a single image.
        val blocks = prepare(FrameOptions(maxImageBlocks = 5))
        assertEquals(listOf("stp_2", "stp_11", "stp_13", "stp_17", "stp_30"), blocks.map { it.stepId })
        assertTrue(blocks.all { it.imageBlocks == 1 })

        // One byte can never be met, so only the first and last steps survive, with only their
        // full images left on disk.
        val bytes = prepare(FrameOptions(maxBytes = 1))
        assertEquals(listOf("stp_2", "stp_30"), bytes.map { it.stepId })
        assertEquals(listOf("stp_2.full.png", "stp_30.full.png"), root.resolve("prepared").listDirectoryEntries().map { it.name }.sorted())
        assertNull(bytes.last().cropPath)
    }
}
