package com.quameren.recorder.tools

import com.quameren.recorder.Recordings
import com.quameren.recorder.TEST_RECORDING
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path
import javax.imageio.ImageIO
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.readText
import kotlinx.serialization.json.JsonPrimitive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class RecordingFixtureToolTest {
    @TempDir lateinit var root: Path

    @Test
    fun `scrubs a recording into a fixture`() {
        val target = root.resolve("fixture")
        val out = ByteArrayOutputStream()
        val console = System.out
        // Captures stdout for the summary line and restores it in finally, even if main throws.
        System.setOut(PrintStream(out, true))
        try {
            // Names are comma separated, with spaces and a trailing empty entry.
            RecordingFixtureTool.main(arrayOf("--source", TEST_RECORDING.toString(), "--target", target.toString(), "--names", "Ann, Ann Lee,"))
        } finally {
            System.setOut(console)
        }
        assertEquals(
            "Fixture written to $target: 32 events, 6 frames, replacements {email=1, ticket=2, name=2}",
            out.toString().trim(),
        )
        val fixture = Recordings.load(target)
        // Manifest labels are emptied in the fixture.
        assertEquals(emptyMap<String, String>(), fixture.manifest.labels)
        // Timing and event types survive scrubbing unchanged.
        assertEquals(Recordings.load(TEST_RECORDING).events.map { it.t to it.type }, fixture.events.map { it.t to it.type })
        assertEquals(
            "Reply to Person A <person1@example.com> re #10001",
            fixture.events[16].raw["windowTitle"].let { (it as JsonPrimitive).content },
        )
        assertEquals(
            listOf("Let me write to Person B about ticket 10002.", "Now send it to person1@example.com.", "That is all."),
            fixture.transcript!!.segments.map { it.text },
        )
        val frames = target.resolve("frames").listDirectoryEntries().sortedBy { it.name }
        assertEquals((1..6).map { "f$it.png" }, frames.map { it.name })
        assertEquals(1, ImageIO.read(frames.first().toFile()).width)
    }

    @Test
    fun `scrubbing keeps structural values and the form of numbers`() {
        val scrubber = RecordingFixtureTool.Scrubber(listOf("Ann", "Ann Lee"))
        // The longer "Ann Lee" is replaced whole, and "ANN" matches regardless of case.
        assertEquals("Person A met Person B and Person B", scrubber.text("Ann Lee met Ann and ANN"))
        // A repeated number keeps its replacement and its "#" or "ticket" prefix. "#12" stays as
        // it is.
        assertEquals("#10001 / ticket 10002 / #10001 / #12", scrubber.text("#1234 / ticket 98765 / #1234 / #12"))
        val event = Recordings.load(TEST_RECORDING).events[3].raw
        val scrubbed = scrubber.scrub(kotlinx.serialization.json.JsonObject(event + ("file" to JsonPrimitive("Ann.png"))))
        // Scrubbing this event changes nothing, not even "Ann" inside the file value.
        assertEquals(event + ("file" to JsonPrimitive("Ann.png")), scrubbed)
        assertEquals(JsonPrimitive("Person B"), scrubber.scrub(JsonPrimitive("Ann")))
    }

    @Test
    fun `refuses a non-empty target, a source without events and missing arguments`() {
        val used = Files.createDirectories(root.resolve("used"))
        Files.writeString(used.resolve("old.txt"), "x")
        assertEquals("Target must be empty: $used",
            assertThrows<IllegalArgumentException> { RecordingFixtureTool.makeFixture(TEST_RECORDING, used) }.message)
        assertEquals("Not a recording directory: $root",
            assertThrows<IllegalArgumentException> { RecordingFixtureTool.makeFixture(root, root.resolve("t")) }.message)
        assertEquals("--target <fixture dir> is required",
            assertThrows<IllegalArgumentException> { RecordingFixtureTool.main(arrayOf("--source", "x")) }.message)
        // A refused call creates no target directory.
        assertFalse(Files.exists(root.resolve("t")))
        // A refused call leaves an existing target's contents untouched.
        assertEquals("x", used.resolve("old.txt").readText())
    }
}
