/*
 * Copies a recording directory into an empty fixture directory, replacing emails, ticket numbers
 * and the given names with placeholders. makeFixture checks the source and target, then rewrites
 * each events line through Scrubber.scrub and writes a fixed PNG under each source frame name. It
 * then scrubs the manifest with its labels cleared, scrubs the transcript segment text, and scans
 * the written JSON files for leftover emails. One Scrubber serves all of these files, so its
 * placeholder map keeps a value's replacement identical across events, manifest and transcript,
 * and its counts become the Report.
 */
package com.quameren.recorder.tools

import com.quameren.recorder.RecorderEventCodec
import com.quameren.recorder.RecordingFiles
import com.quameren.recorder.RecordingManifest
import com.quameren.recorder.Recordings
import com.quameren.recorder.audio.Transcript
import java.nio.file.Path
import java.util.Base64
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.readLines
import kotlin.io.path.readText
import kotlin.io.path.writeBytes
import kotlin.io.path.writeText
import kotlin.jvm.JvmStatic
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Scrubs a real recording into a test fixture.
 *
 * Replacement is CONSISTENT: the same name or ticket maps to the same
 * placeholder everywhere in the fixture.
 *
 * Usage:
 *   --source <recording dir> --target <fixture dir> --names <comma separated names>
 */
object RecordingFixtureTool {

    @JvmStatic
    fun main(args: Array<String>) {
        // Arguments are paired in order, so "--source a --target b" gives {source=a, target=b}; an
        // unpaired trailing word is dropped, and a repeated flag keeps its last value.
        val options = args.toList().chunked(2).filter { it.size == 2 }
            .associate { it[0].removePrefix("--") to it[1] }
        val source = Path.of(
            options["source"]
                ?: throw IllegalArgumentException("--source <recording dir> is required")
        )
        val target = Path.of(
            options["target"]
                ?: throw IllegalArgumentException("--target <fixture dir> is required")
        )
        // A missing --names gives an empty list, and blank entries such as the gap in "Ann,,Bob"
        // are removed, so no empty pattern is ever built.
        val names = options["names"].orEmpty().split(",")
            .map { it.trim() }.filter { it.isNotEmpty() }

        val report = makeFixture(source, target, names)
        println(
            "Fixture written to $target: ${report.events} events, ${report.frames} " +
                "frames, replacements ${report.replacements}"
        )
    }

    data class Report(
        val events: Int,
        val frames: Int,
        val replacements: Map<String, Int>,
    )

    fun makeFixture(source: Path, target: Path, names: List<String> = emptyList()): Report {
        require(source.resolve(RecordingFiles.EVENTS).exists()) { "Not a recording directory: $source" }
        /**
         * A target that does not exist yet passes this check; createDirectories below creates it
         * along with the frames folder.
         */
        require(!target.exists() || target.listDirectoryEntries().isEmpty()) {
            "Target must be empty: $target"
        }
        val scrubber = Scrubber(names)
        target.resolve(RecordingFiles.FRAMES_DIR).createDirectories()

        // events.jsonl - transform each event as a JsonElement, preserving the
        // structural fields.
        val lines = source.resolve(RecordingFiles.EVENTS).readLines().filter(String::isNotBlank)
        /**
         * Each line is parsed and scrubbed on its own; a malformed line throws after the frames
         * directory has already been created.
         */
        val scrubbedLines = lines.map { line ->
            val element = RecorderEventCodec.json.parseToJsonElement(line)
            RecorderEventCodec.json.encodeToString(JsonElement.serializer(), scrubber.scrub(element))
        }
        /**
         * The postfix gives the file a trailing newline, so zero events produce a file holding
         * just "\n".
         */
        target.resolve(RecordingFiles.EVENTS).writeText(scrubbedLines.joinToString("\n", postfix = "\n"))

        // Frames are replaced by a minimal valid PNG; the original pixels are
        // not copied.
        val frames = (source.resolve(RecordingFiles.FRAMES_DIR).takeIf(Path::isDirectory)
            ?.listDirectoryEntries("*.png") ?: emptyList())
        /**
         * Only file names carry over, so frameBefore and frameAfter values, which are structural
         * and left unscrubbed, still name existing files.
         */
        frames.forEach { frame ->
            target.resolve(RecordingFiles.FRAMES_DIR).resolve(frame.name).writeBytes(ONE_PIXEL_PNG)
        }

        // Manifest: labels are dropped, the rest is scrubbed like the events.
        val manifest = Recordings.readManifest(source.resolve(RecordingFiles.MANIFEST))
            .copy(labels = emptyMap())
        /**
         * The manifest is turned into a JsonElement so the same key-based scrub applies;
         * structural keys such as recordingId and startedAt keep their values.
         */
        target.resolve(RecordingFiles.MANIFEST).writeText(
            RecorderEventCodec.json.encodeToString(
                JsonElement.serializer(),
                scrubber.scrub(RecorderEventCodec.json.encodeToJsonElement(
                    RecordingManifest.serializer(), manifest,
                )),
            )
        )

        val transcript = source.resolve(RecordingFiles.TRANSCRIPT)
        if (transcript.exists()) {
            // Only each segment's text goes through the scrubber; every other transcript field is
            // copied unchanged.
            val read = RecorderEventCodec.json.decodeFromString(
                Transcript.serializer(), transcript.readText(),
            )
            Recordings.writeTranscript(
                target,
                read.copy(
                    segments = read.segments.map { segment ->
                        segment.copy(text = scrubber.text(segment.text))
                    },
                ),
            )
        }

        // Self check: no raw email survived. Names the caller forgot to pass
        // cannot be detected, but emails always can.
        target.toFile().walkTopDown()
            .filter { it.isFile && (it.extension == "json" || it.extension == "jsonl") }
            .forEach { file ->
                EMAIL.findAll(file.readText()).forEach { match ->
                    check(PLACEHOLDER_EMAIL.matches(match.value)) {
                        "An email address survived the scrub in ${file.name}; add it to " +
                            "--names and rerun."
                    }
                }
            }

        /**
         * events counts the non-blank source lines and frames counts the PNG files found; toMap
         * copies the counts into the report.
         */
        return Report(lines.size, frames.size, scrubber.counts.toMap())
    }

    internal class Scrubber(names: List<String>) {
        /**
         * Per kind ("email", "ticket", "name"), the number of distinct values seen so far, which
         * also numbers the next placeholder.
         */
        val counts = linkedMapOf<String, Int>()
        /**
         * Keyed "kind:value", so an email and a name with the same text get separate placeholders.
         */
        private val placeholders = linkedMapOf<String, String>()
        /**
         * Each name is escaped to match literally and case-insensitively; order matters because
         * each pattern runs on the output of the ones before it.
         */
        private val namePatterns = names
            .sortedWith(ByLengthDescending())
            .map { Regex(Regex.escape(it), RegexOption.IGNORE_CASE) }

        /**
         * A structural key keeps its whole value unscrubbed, nested objects included; numbers,
         * booleans and null pass through unchanged.
         */
        fun scrub(element: JsonElement): JsonElement = when (element) {
            is JsonObject -> JsonObject(
                element.mapValues { (key, value) ->
                    if (key in STRUCTURAL_KEYS) value else scrub(value)
                },
            )
            is JsonArray -> JsonArray(element.map(::scrub))
            is JsonPrimitive -> if (element.isString) {
                JsonPrimitive(text(element.contentOrNull.orEmpty()))
            } else {
                element
            }
        }

        fun text(input: String): String {
            // Emails are replaced before names, so a name inside an address goes away with the
            // address and counts toward emails only.
            var result = EMAIL.replace(input) { match ->
                placeholder("email", match.value) { "person$it@example.com" }
            }
            result = TICKET.replace(result) { match ->
                val issue = match.groupValues[2]
                // "Ticket #12345" keeps its prefix "Ticket #" and, as the first ticket seen,
                // becomes "Ticket #10001"; a number under four digits is left alone.
                match.groupValues[1] + placeholder("ticket", issue) { "${10_000 + it}" }
            }
            for (pattern in namePatterns) {
                result = pattern.replace(result) { match ->
                    val key = match.value.lowercase()
                    placeholder("name", key) { "Person ${('A' + (it - 1) % 26)}" }
                }
            }
            return result
        }

        private fun placeholder(kind: String, value: String, make: (Int) -> String): String {
            val key = "$kind:$value"
            return placeholders.getOrPut(key) {
                val count = (counts[kind] ?: 0) + 1
                counts[kind] = count
                make(count)
            }
        }
    }

    /**
     * Values under these keys are copied verbatim at any depth.
     */
    private val STRUCTURAL_KEYS = setOf(
        "type", "file", "frameBefore", "frameAfter", "reason", "kind", "role",
        "subrole", "button", "ts", "startedAt", "endedAt", "platform",
        "helperVersion", "bundleId", "recordingId", "sessionId", "secure",
    )
    private val EMAIL = Regex("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}")
    /**
     * Matches only the form the scrubber generates, which is what lets the self check accept
     * replaced addresses.
     */
    private val PLACEHOLDER_EMAIL = Regex("person\\d+@example\\.com")
    private val TICKET = Regex("""((?:#|\bticket\s*#?\s*))(\d{4,})""", RegexOption.IGNORE_CASE)

    // A valid 1x1 PNG.
    private val ONE_PIXEL_PNG = Base64.getDecoder().decode(
        "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4" +
            "nGP4//8/AAX+Av4N70a4AAAAAElFTkSuQmCC",
    )
}
