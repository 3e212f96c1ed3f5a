package com.quameren.recorder

import com.quameren.recorder.platform.ReplayRecorder
import com.quameren.recorder.timeline.FramePreparer
import com.quameren.recorder.timeline.MomentBuilder
import com.quameren.recorder.timeline.TimelineBuilder
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/**
 * The library's example: replays the recording directory given as the first argument into a new
 * directory (the second argument, or a temporary one) through [RecordingSession], then prints the
 * timeline's steps, the moments and the prepared step images.
 */
fun main(args: Array<String>) = runBlocking {
    // Without a source argument, the example stops with the usage message.
    val source = Path.of(args.firstOrNull() ?: error("usage: <recording dir> [<new recording dir>]"))
    // With no target given, the recording goes to a fresh temporary directory.
    val target = args.getOrNull(1)?.let(Path::of) ?: Files.createTempDirectory("replay").resolve("recording")
    val session = RecordingSession(ReplayRecorder(source))
    session.start(target, CaptureConfig(sessionId = "example"), mapOf("source" to source.toString()))
    // Waits for the replay to end on its own; the example never calls stop().
    val recording = when (val end = session.state.first { it is RecordingSession.SessionState.Stopped || it is RecordingSession.SessionState.Failed }) {
        is RecordingSession.SessionState.Stopped -> end.recording
        else -> error("Replay failed: $end")
    }
    println("Replayed ${recording.events.size} events into ${recording.dir} (${recording.durationMs} ms)")

    val timeline = TimelineBuilder.build(recording)
    println("\nSteps:")
    for (step in timeline.steps) {
        // Shows the first description present: typed text, then shortcut, marker, target label and
        // app.
        val what = step.typedText ?: step.shortcut ?: step.markerLabel ?: step.target?.label ?: step.app ?: ""
        // trimEnd drops the trailing space when a step has no narration.
        println("  ${step.id} ${step.t} ms ${step.kind} $what ${step.narrationText}".trimEnd())
    }
    println("\nMoments:")
    for (moment in MomentBuilder.build(timeline, recording.events)) {
        println("  ${moment.index}. ${moment.t}-${moment.endT} ms ${moment.title ?: moment.app}: ${moment.summary}")
        if (moment.narration.isNotEmpty()) println("     \"${moment.narration}\"")
    }
    println("\nStep images:")
    for (frame in FramePreparer.prepare(recording, timeline)) {
        // Only the image paths set for this step are listed.
        val files = listOfNotNull(frame.fullPath, frame.cropPath, frame.beforePath).joinToString { it.fileName.toString() }
        println("  ${frame.stepId}: $files (${frame.bytes} bytes, ~${frame.approxTokens} tokens)")
    }
}
