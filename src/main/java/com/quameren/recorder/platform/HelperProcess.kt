/*
 * Runs an external helper process and wraps it. `start` launches it along with three daemon
 * threads. One thread passes each UTF-8 stdout line to `onLine`, one appends stderr lines to an
 * optional log file, and one waits for the exit, gives stdout up to two seconds to drain, then
 * calls `onExit`. Callers write newline-terminated lines to stdin through `send` and shut the
 * process down with `terminate`. `runOnce` is a separate blocking path that returns the exit code
 * and the collected stdout lines.
 */
package com.quameren.recorder.platform

import java.io.BufferedWriter
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.io.RandomAccessFile
import java.nio.charset.StandardCharsets
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class HelperProcess private constructor(
    private val process: Process,
    private val stdin: BufferedWriter,
    private val readers: List<Thread>
) {
    /**
     * Set only by `terminate`; once true, `send` refuses to write.
     */
    private val closed = AtomicBoolean(false)

    val pid: Long get() = process.pid()
    val isAlive: Boolean get() = process.isAlive

    /**
     * Synchronized so that lines from concurrent callers are never interleaved. A closed handle, a
     * dead process or a broken pipe gives false rather than an exception.
     */
    @Synchronized
    fun send(line: String): Boolean {
        if (closed.get() || !process.isAlive) return false
        return try {
            stdin.write(line)
            stdin.write("\n")
            stdin.flush()
            true
        } catch (_: IOException) {
            false
        }
    }

    fun waitFor(timeoutMillis: Long): Int? =
        if (process.waitFor(timeoutMillis, TimeUnit.MILLISECONDS)) process.exitValue() else null

    /**
     * Both joins share one deadline. For example, with 1000 ms, if stdout takes 700 ms then stderr
     * gets the remaining 300 ms. The `coerceAtLeast(1)` avoids `join(0)`, which would wait
     * forever.
     */
    fun awaitOutput(timeoutMillis: Long) {
        val deadline = System.currentTimeMillis() + timeoutMillis
        readers.forEach { it.join((deadline - System.currentTimeMillis()).coerceAtLeast(1)) }
    }

    fun terminate(timeoutMillis: Long = 2000) {
        // The compare-and-set makes only the first call proceed, so repeated calls are harmless.
        if (!closed.compareAndSet(false, true)) return
        // Closing stdin first hands the helper end-of-input, giving it a chance to exit by itself.
        runCatching { stdin.close() }
        // Descendants are captured while the parent is still alive, so they can still be reached
        // if the parent has to be killed.
        val descendants = runCatching { process.descendants().toList() }.getOrDefault(emptyList())
        // On Windows the helper first gets the full timeout to exit on its own before `destroy`.
        if (IS_WINDOWS) process.waitFor(timeoutMillis, TimeUnit.MILLISECONDS)
        process.destroy()
        // If `destroy` did not end it in time, the captured descendants and then the parent are
        // killed forcibly. In total this can wait up to three timeouts.
        if (!process.waitFor(timeoutMillis, TimeUnit.MILLISECONDS)) {
            descendants.forEach { descendant -> runCatching { descendant.destroyForcibly() } }
            process.destroyForcibly()
            process.waitFor(timeoutMillis, TimeUnit.MILLISECONDS)
        }
    }

    fun closeStdin() {
        runCatching { stdin.close() }
    }

    companion object {
        /**
         * 1 MiB. The size is checked before each write, so the file can overrun the cap by at most
         * one line.
         */
        private const val STDERR_LIMIT_BYTES = 1L shl 20
        private val IS_WINDOWS =
            (System.getProperty("os.name") ?: "").lowercase().startsWith("windows")

        fun start(
            command: List<String>,
            onLine: (String) -> Unit,
            logFile: File? = null,
            onExit: (Int) -> Unit = {},
            workingDir: File? = null
        ): HelperProcess {
            val builder = ProcessBuilder(command).redirectErrorStream(false)
            workingDir?.let(builder::directory)
            val process = builder.start()
            val stdin = BufferedWriter(OutputStreamWriter(process.outputStream, StandardCharsets.UTF_8))

            val stdoutThread = Thread({
                InputStreamReader(process.inputStream, StandardCharsets.UTF_8).buffered().use { reader ->
                    reader.lineSequence().forEach { line -> runCatching { onLine(line) } }
                }
            }, "recorder-helper-stdout").apply {
                isDaemon = true
                start()
            }

            val stderrThread = Thread({
                // Writing starts at the current end of the file, so earlier contents count toward
                // the cap.
                val sink = logFile?.let { RandomAccessFile(it, "rw").apply { seek(length()) } }
                try {
                    InputStreamReader(process.errorStream, StandardCharsets.UTF_8).buffered().use { reader ->
                        reader.lineSequence().forEach { line ->
                            if (sink != null && sink.length() < STDERR_LIMIT_BYTES) {
                                sink.write((line + "\n").toByteArray(StandardCharsets.UTF_8))
                            }
                        }
                    }
                } finally {
                    runCatching { sink?.close() }
                }
            }, "recorder-helper-stderr").apply {
                isDaemon = true
                start()
            }

            Thread({
                // If the wait throws, the code reported to `onExit` is -1.
                val code = runCatching { process.waitFor() }.getOrDefault(-1)
                // Give the stdout reader time to deliver remaining lines before onExit.
                stdoutThread.join(2000L)
                onExit(code)
            }, "recorder-helper-exit").apply {
                isDaemon = true
                start()
            }

            return HelperProcess(process, stdin, listOf(stdoutThread, stderrThread))
        }

        fun runOnce(command: List<String>, timeoutMillis: Long): Pair<Int?, List<String>> {
            val process = ProcessBuilder(command).redirectErrorStream(false).start()
            // Closing stdin at once lets a command that reads input see end-of-input instead of
            // blocking.
            process.outputStream.close()
            val lines = mutableListOf<String>()
            val reader = Thread({
                process.inputStream.bufferedReader().useLines { seq ->
                    seq.forEach { line -> synchronized(lines) { lines.add(line) } }
                }
            }, "recorder-helper-once").apply {
                isDaemon = true
                start()
            }
            // Draining stderr keeps a full pipe from stalling the child.
            Thread({ process.errorStream.readAllBytes() }, "recorder-helper-once-err").apply {
                isDaemon = true
                start()
            }
            val finished = process.waitFor(timeoutMillis, TimeUnit.MILLISECONDS)
            if (!finished) {
                process.destroyForcibly()
            }
            // If the reader is still running after one second, the snapshot may be incomplete. A
            // timeout gives a null exit code.
            reader.join(1000L)
            val code = if (finished) process.exitValue() else null
            return code to synchronized(lines) { lines.toList() }
        }
    }
}
