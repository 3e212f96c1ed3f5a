package com.quameren.recorder

import com.quameren.recorder.audio.Transcript
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.readText
import kotlin.io.path.writeText

/** Whole-recording operations: load a recording directory, list the recordings under a root. */
object Recordings {
    /**
     * Loads a recording directory. Reads the manifest, or synthesizes an incomplete one when only the event
     * stream exists, plus a transcript when present. Events are read only when opened.
     */
    fun load(directory: Path): Recording {
        val manifestPath = directory.resolve(RecordingFiles.MANIFEST)
        val manifest: RecordingManifest =
            if (Files.exists(manifestPath)) {
                readManifest(manifestPath)
            } else {
                val eventsPath = directory.resolve(RecordingFiles.EVENTS)
                if (!Files.exists(eventsPath)) {
                    throw RecordingFormatException("Not a recording directory: $directory")
                }
                // startedAt is left empty because no creation time is known without a manifest;
                // incomplete marks it as synthesized.
                RecordingManifest(
                    helperVersion = "unknown",
                    recordingId = directory.name,
                    startedAt = "",
                    incomplete = true,
                    error = "manifest missing",
                )
            }
        // Checked after synthesizing too, so a manifest-less directory passes only if the default
        // formatVersion is at most FORMAT_VERSION.
        if (manifest.formatVersion > RecordingFiles.FORMAT_VERSION) {
            throw RecordingFormatException(
                "Recording ${manifest.recordingId} uses format ${manifest.formatVersion}; " +
                    "this app reads up to ${RecordingFiles.FORMAT_VERSION}",
            )
        }

        val transcriptPath = directory.resolve(RecordingFiles.TRANSCRIPT)
        val transcript =
            if (Files.exists(transcriptPath)) {
                // A corrupt transcript must not fail the load; it is simply left out.
                runCatching {
                    RecorderEventCodec.json.decodeFromString<Transcript>(transcriptPath.readText())
                }.getOrNull()
            } else {
                null
            }

        return Recording(
            dir = directory,
            manifest = manifest,
            eventsLoader = { readEvents(directory.resolve(RecordingFiles.EVENTS)) },
            transcript = transcript,
        )
    }

    /** All recordings under [root], newest first by their manifest `startedAt`. */
    fun list(root: Path): List<RecordingManifest> {
        // A missing or non-directory root means no recordings rather than an error.
        if (!Files.isDirectory(root)) return emptyList()
        return root.listDirectoryEntries()
            .filter { Files.isDirectory(it) }
            .mapNotNull { runCatching { load(it).manifest }.getOrNull() }
            .sortedByDescending { it.startedAt }
    }

    fun readManifest(path: Path): RecordingManifest =
        RecorderEventCodec.json.decodeFromString(path.readText())

    fun writeManifest(directory: Path, manifest: RecordingManifest) =
        writeAtomically(directory.resolve(RecordingFiles.MANIFEST), RecorderEventCodec.json.encodeToString(manifest))

    fun writeTranscript(directory: Path, transcript: Transcript) =
        writeAtomically(
            directory.resolve(RecordingFiles.TRANSCRIPT),
            RecorderEventCodec.json.encodeToString(transcript),
        )

    /** Reads the event stream, skipping undecodable lines. */
    fun readEvents(path: Path): List<RecorderEvent> {
        // A synthesized manifest already proved the file exists, but a real manifest may come
        // without events, which yields an empty list.
        if (!Files.exists(path)) return emptyList()
        return Files.newBufferedReader(path).useLines { lines ->
            lines.mapNotNull(RecorderEventCodec::decodeLine).toList()
        }
    }

    /** Writes [text] to [target] atomically: temp file in the same dir, then atomic rename. */
    internal fun writeAtomically(target: Path, text: String) {
        Files.createDirectories(target.parent)
        // The temp file sits beside the target so the rename stays on one filesystem, where an
        // atomic move is possible; a leftover ".tmp" from an interrupted write is overwritten on
        // the next call.
        val tmp = target.resolveSibling(target.name + ".tmp")
        tmp.writeText(text)
        try {
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } catch (e: AtomicMoveNotSupportedException) {
            // Atomic move unavailable: fall back to a plain replace.
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING)
        }
    }
}
