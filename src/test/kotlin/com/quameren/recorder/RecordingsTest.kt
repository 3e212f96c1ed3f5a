package com.quameren.recorder

import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlinx.serialization.json.JsonPrimitive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class RecordingsTest {
    @TempDir lateinit var root: Path

    private fun recording(name: String, manifest: String?, events: String = "", transcript: String? = null): Path =
        root.resolve(name).createDirectories().also { dir ->
            manifest?.let { dir.resolve("manifest.json").writeText(it) }
            dir.resolve("events.jsonl").writeText(events)
            transcript?.let { dir.resolve("transcript.json").writeText(it) }
        }

    @Test
    fun `loads and lists recordings`() {
        val dir = recording(
            "a", """{"recordingId":"a","startedAt":"2026-01-02T00:00:00Z","endedAt":"2026-01-02T00:01:00Z","durationMs":60000}""",
            """{"type":"marker","t":5,"seq":1,"label":"one"}""" + "\nnot json\n" + """{"type":"marker","t":9,"seq":2,"label":"two"}""" + "\n",
            transcript = "{broken",
        )
        // The bad middle line is skipped, and a broken transcript loads as null rather than
        // failing.
        val loaded = Recordings.load(dir)
        assertEquals("a", loaded.manifest.recordingId)
        assertEquals(listOf("one", "two"), loaded.events.map { (it as RecorderEvent.Marker).label })
        assertEquals(60_000, loaded.durationMs)
        assertFalse(loaded.isIncomplete)
        assertNull(loaded.transcript)

        // Without a manifest the recording is incomplete, and its duration comes from the events:
        // 7 ms, the one event's t.
        val bare = recording("b", null, """{"type":"marker","t":7,"seq":1,"label":"x"}""")
        with(Recordings.load(bare)) {
            assertTrue(isIncomplete)
            assertEquals("manifest missing", manifest.error)
            assertEquals(7, durationMs)
        }
        recording("c", """{"recordingId":"c","startedAt":"2026-03-01T00:00:00Z"}""")
        // formatVersion 2 is not accepted, so loading throws.
        val future = recording("d", """{"formatVersion":2,"recordingId":"d","startedAt":"2026-04-01T00:00:00Z"}""")
        assertThrows<RecordingFormatException> { Recordings.load(future) }

        // Here c (started later) precedes a, d cannot be loaded and is left out, and b, which has
        // no manifest, comes last.
        assertEquals(listOf("c", "a", "b"), Recordings.list(root).map { it.recordingId })
        // A missing root lists nothing instead of throwing.
        assertEquals(emptyList<RecordingManifest>(), Recordings.list(root.resolve("missing")))
    }

    @Test
    fun `the codec maps each type to its subclass and rejects what a known type lacks`() {
        // One shared object carries every field any known type requires, so each decodes.
        // "gesture" is not a known type.
        val decoded = listOf("started", "permissions", "frame", "click", "scroll", "key", "app", "marker", "paused",
            "resumed", "suppressed", "heartbeat", "error", "stopRequested", "stopped", "gesture")
            .map { type ->
                RecorderEventCodec.decodeLine(
                    """{"type":"$type","t":1,"seq":2,"permissions":{"screenRecording":true,"accessibility":true,""" +
                        """"inputMonitoring":false,"microphone":"denied"},"file":"f.png","button":"left","count":1,"x":1,"y":2,""" +
                        """"dx":0,"dy":1,"kind":"text","label":"m","reason":"r","paused":false,"code":"c"}""",
                )!!
            }
        assertEquals(
            listOf("Started", "Permissions", "Frame", "Click", "Scroll", "Key", "App", "Marker", "Paused", "Resumed",
                "Suppressed", "Heartbeat", "Error", "StopRequested", "Stopped", "Unknown"),
            decoded.map { it::class.simpleName },
        )
        // Unknown keeps the original type string.
        assertEquals("gesture", decoded.last().type)
        assertEquals(emptyList<DisplayInfo>(), (decoded[0] as RecorderEvent.Started).displays)
        assertFalse((decoded[12] as RecorderEvent.Error).fatal)

        // A click without y is rejected, so decodeLine yields null.
        assertNull(RecorderEventCodec.decodeLine("""{"type":"click","t":1,"seq":2,"button":"left","count":1,"x":1}"""))
        // t must be a whole number, and "soon" fails the decode.
        assertNull(RecorderEventCodec.decodeLine("""{"type":"marker","t":"soon","seq":2,"label":"m"}"""))
        // A JSON array is not an event object.
        assertNull(RecorderEventCodec.decodeLine("""[1,2]"""))
        assertNull(RecorderEventCodec.decodeLine("   "))

        val secure = listOf("true", "false", null).map { flag ->
            val field = flag?.let { ""","secure":$it""" }.orEmpty()
            (RecorderEventCodec.decodeLine("""{"type":"key","t":1,"seq":1,"kind":"text"$field}""") as RecorderEvent.Key).secure
        }
        assertEquals(listOf(SecureState.TRUE, SecureState.FALSE, SecureState.UNKNOWN), secure)

        // Synthesized events pass through the same decode as helper lines.
        val synthetic = RecorderEventCodec.event("stopped", 40, 41, mapOf("reason" to JsonPrimitive("exit:1")))
        assertInstanceOf(RecorderEvent.Stopped::class.java, synthetic)
        assertEquals("exit:1", (synthetic as RecorderEvent.Stopped).reason)
    }
}
