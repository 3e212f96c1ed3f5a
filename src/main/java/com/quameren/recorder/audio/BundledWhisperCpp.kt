package com.quameren.recorder.audio

import java.io.IOException
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermission
import java.security.MessageDigest

/**
 * whisper.cpp `whisper-cli` and the files it needs, extracted from the jar into a folder named
 * after the hash of the file list and checked against the SHA-256 sums in that list.
 */
class BundledWhisperCpp(
    private val root: Path,
    private val windows: Boolean = WhisperCppTranscriber.isWindows(),
    private val open: (String) -> InputStream? = classpathFolder(
        if (windows) "/bin/windows/whisper/" else "/bin/macos/whisper/",
    ),
    /**
     * A folder holding a whisper-cli already on this machine, run in place when present
     * instead of extracting the bundled copy.
     */
    private val installedDir: Path? = null,
) {
    private val cliName = if (windows) "whisper-cli.exe" else "whisper-cli"

    /** True when this jar carries a whisper.cpp file list. */
    val isBundled: Boolean get() = resource(INDEX)?.use { true } ?: false

    /**
     * `whisper-cli`, verified and ready to run. The copy in [installedDir] is used when present;
     * null when this jar carries no whisper.cpp.
     */
    @Synchronized
    fun binary(): Path? {
        // An installed binary is returned as is, with no file list, hash check or cleanup of old
        // copies.
        installedDir?.resolve(cliName)?.takeIf(Files::isRegularFile)?.let { return it }
        val listing = resource(INDEX)?.use { it.readBytes() } ?: return null
        val dependencies = parse(listing)
        // The file list must name the cli itself, otherwise there would be nothing to run after
        // extraction.
        if (dependencies.none { it.name == cliName }) {
            throw TranscriptionException("The bundled whisper.cpp has no $cliName")
        }
        // The folder name is the first 12 hex digits of the list's hash, so a changed bundle
        // unpacks into a new folder.
        val version = sha256(listing)
        val dir = root.resolve(version.take(12))

        try {
            // Entries already present with a matching size and hash are skipped, so repeat calls
            // only read and hash.
            for (entry in dependencies) extract(entry, dir)
        } catch (e: IOException) {
            throw TranscriptionException("whisper.cpp could not be unpacked to $dir: ${e.message}", e)
        }

        val cli = dir.resolve(cliName)
        if (!windows) {
            // Files written out of the jar carry no execute bit, so it is set here.
            runCatching {
                Files.setPosixFilePermissions(
                    cli,
                    setOf(
                        PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_EXECUTE,
                        PosixFilePermission.GROUP_READ, PosixFilePermission.GROUP_EXECUTE,
                        PosixFilePermission.OTHERS_READ, PosixFilePermission.OTHERS_EXECUTE,
                    ),
                )
            }
        }

        // Cleanup runs only after a successful extraction, so a failure never removes the last
        // working copy.
        removeOlderCopies(keep = dir)
        return cli
    }

    private fun extract(entry: Entry, dir: Path) {
        val target = dir.resolve(entry.name)
        // The size is compared first, so a file of the wrong length is rewritten without hashing
        // it.
        if (Files.isRegularFile(target) && Files.size(target) == entry.size &&
            Files.newInputStream(target).use { it.sha256() } == entry.sha256
        ) return

        Files.createDirectories(dir)
        // Writing to a temporary file in the same folder keeps the atomic move on one file system,
        // and a half-written file never takes the final name.
        val temporary = Files.createTempFile(dir, entry.name, ".part")
        try {
            val digest = MessageDigest.getInstance("SHA-256")
            resource(entry.name)?.use { input ->
                Files.newOutputStream(temporary).use { output ->
                    val buffer = ByteArray(65_536)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        digest.update(buffer, 0, read)
                        output.write(buffer, 0, read)
                    }
                }
            } ?: throw TranscriptionException("The bundled whisper.cpp is missing ${entry.name}")

            // The hash is computed over the bytes as they were streamed, not by reading the
            // written file back.
            if (digest.digest().toHex() != entry.sha256) {
                throw TranscriptionException("The bundled whisper.cpp file ${entry.name} is damaged. Reinstall Ipek.")
            }
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } finally {
            // After a successful move this finds nothing to delete; on any failure it removes the
            // partial file.
            Files.deleteIfExists(temporary)
        }
    }

    private fun removeOlderCopies(keep: Path) {
        // Only names that match OWN_FOLDER are deleted, so other folders under root survive, and
        // every error is swallowed.
        runCatching { Files.list(root).use { it.toList() } }.getOrElse { emptyList() }
            .filter { it != keep && Files.isDirectory(it) && it.fileName.toString().matches(OWN_FOLDER) }
            .forEach { old ->
                runCatching { Files.walk(old).use { stream -> stream.sorted(Comparator.reverseOrder()).forEach(Files::deleteIfExists) } }
            }
    }

    private fun resource(path: String): InputStream? = open(path)

    private data class Entry(val sha256: String, val size: Long, val name: String)

    companion object {
        /** File list of the bundled whisper.cpp; absent means this jar carries none. */
        const val INDEX = "files.txt"

        /** Names of extraction folders that may be cleaned up. */
        private val OWN_FOLDER = Regex("[0-9a-f]{12}|b\\d+(\\.staging)?")

        // Names must stay inside the extraction folder: no slashes, and a leading dot is rejected
        // during parsing, which rules out "..".
        private val SAFE_NAME = Regex("[A-Za-z0-9._-]+")

        /** One `"<sha256> <size> <name>"` per line. */
        private fun parse(listing: ByteArray): List<Entry> =
            listing.decodeToString().lines()
                .filter { it.isNotBlank() }
                .map {
                    // With limit 3 the name keeps any spaces after the size, although SAFE_NAME
                    // then rejects them.
                    val parts = it.trim().split(' ', limit = 3)
                    parts.takeIf { p -> p.size == 3 }?.let { p ->
                        p[1].toLongOrNull()?.let { size -> Entry(p[0], size, p[2]) }
                    }?.takeIf { e -> SAFE_NAME.matches(e.name) && !e.name.startsWith(".") }
                        ?: throw TranscriptionException("The bundled whisper.cpp file list is damaged: $it")
                }

        fun classpathFolder(folder: String): (String) -> InputStream? =
            { path -> BundledWhisperCpp::class.java.getResourceAsStream(folder + path) }

        private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).toHex()
        private fun InputStream.sha256(): String = MessageDigest.getInstance("SHA-256").run {
            val buffer = ByteArray(65_536)
            while (true) {
                val read = read(buffer)
                if (read < 0) break
                update(buffer, 0, read)
            }
            digest().toHex()
        }

        private fun ByteArray.toHex() = joinToString("") { "%02x".format(it) }
    }
}
