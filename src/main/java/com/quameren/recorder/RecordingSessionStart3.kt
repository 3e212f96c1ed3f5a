package com.quameren.recorder

import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption

/** Creates the recording directory, writes the initial manifest and opens the events log. */
internal fun RecordingSession.start3(dir: Path, labels: Map<String, String>) {
    // Creating the frames directory also creates the recording directory itself, so the manifest
    // and events files below have a parent.
    Files.createDirectories(dir.resolve(RecordingFiles.FRAMES_DIR))

    val started = clock.instant()
    startedAt = started
    val manifest = RecordingManifest(
        id = dir.fileName.toString(),
        startedAt = startedAt.toString(),
        platform = platform.platformName,
        incomplete = false,
        labels = labels,
    )
    this.manifest = manifest

    Recordings.writeManifest(dir, manifest)

    // APPEND with CREATE keeps any lines already in the events log instead of truncating it.
    writer = Files.newBufferedWriter(
        dir.resolve(RecordingFiles.EVENTS),
        StandardCharsets.UTF_8,
        StandardOpenOption.CREATE,
        StandardOpenOption.APPEND,
    )
}
