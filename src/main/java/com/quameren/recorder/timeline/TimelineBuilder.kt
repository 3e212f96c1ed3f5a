/*
 * Turns a recording's event stream and optional transcript into numbered steps plus summary stats.
 * Events are sorted, app spans are derived from App events, and one pass folds events into mutable
 * Draft objects, extending an open typing run or scroll burst and tallying pauses, suppressions
 * and heartbeats. Later passes run in a fixed order over the same draft list: scroll-burst frames,
 * narration alignment (which can add IDLE drafts), frame backfill, then the noise filter, which
 * needs the attached narration. The surviving drafts are sorted by time and converted to Step
 * objects.
 */
package com.quameren.recorder.timeline

import com.quameren.recorder.AxElement
import com.quameren.recorder.RecorderEvent
import com.quameren.recorder.Recording
import com.quameren.recorder.SecureState
import com.quameren.recorder.audio.Transcript

object TimelineBuilder {

    /**
     * Pulls the id, events and transcript out of the recording and delegates to the full overload.
     */
    fun build(recording: Recording, options: TimelineOptions = TimelineOptions()): Timeline =
        build(recording.manifest.recordingId, recording.events, recording.transcript, options)

    fun build(
        recordingId: String,
        events: List<RecorderEvent>,
        transcript: Transcript?,
        options: TimelineOptions = TimelineOptions(),
    ): Timeline {
        // Sorting is by seq first, with t only breaking ties, so run merging and span building
        // follow recording sequence.
        val sorted = events.sortedWith(compareBy({ it.seq }, { it.t }))
        val spans = appSpans(sorted)

        // Frames with blank file names are discarded, so they never become a step frame or count
        // in framesTotal.
        val frames = sorted.filterIsInstance<RecorderEvent.Frame>().filter { it.file.isNotBlank() }
        // Frames bound to a triggering event are keyed by that seq, and each list stays in sorted
        // order, so lastOrNull picks the latest frame for that event.
        val forSeqFrames = frames.filter { it.forSeq != null }.groupBy { it.forSeq!! }

        val drafts = mutableListOf<Draft>()
        // At most one typing run and one scroll burst are open; only the open one can absorb
        // further events.
        var activeTypeRun: Draft? = null
        var activeScrollRun: Draft? = null

        var pausedMs = 0L
        var pausedSince: Long? = null
        val suppressedCounts = LinkedHashMap<String, Int>()
        var heartbeatCount = 0
        var currentBundle: String? = null
        // Closing both runs forces the next key or scroll event to start a fresh draft.
        fun breakRun() { activeTypeRun = null; activeScrollRun = null }

        for (event in sorted) {
            when (event) {
                is RecorderEvent.App -> {
                    // A bundle change closes runs even when no new app-switch step is created
                    // below.
                    if (event.bundleId != currentBundle) breakRun()
                    currentBundle = event.bundleId
                    // Skip an App event whose bundle matches the last app-switch step.
                    val last = drafts.lastOrNull { it.kind == StepKind.APP_SWITCH }
                    // The comparison is against the most recent APP_SWITCH draft, not the last
                    // draft, so A, click, A yields one switch step.
                    if (last == null || last.bundleId != event.bundleId) {
                        val frameFile = forSeqFrames[event.seq]?.lastOrNull()?.file
                        drafts += Draft(
                            firstSeq = event.seq,
                            t = event.t,
                            kind = StepKind.APP_SWITCH,
                            app = event.appName,
                            bundleId = event.bundleId,
                            windowTitle = event.windowTitle,
                            ownFrame = frameFile,
                        )
                    }
                }

                is RecorderEvent.Click -> {
                    breakRun()
                    val span = spans.at(event.t)
                    val bundle = event.bundleId ?: span?.bundleId
                    // Frame preference: the event's frameAfter, else the latest bound frame tagged
                    // "after", else frameBefore.
                    val frame = event.frameAfter ?: forSeqFrames[event.seq]
                        ?.lastOrNull { it.reason == "after" }?.file ?: event.frameBefore
                    drafts += Draft(
                        firstSeq = event.seq,
                        t = event.t,
                        kind = StepKind.CLICK,
                        app = span?.appName,
                        bundleId = bundle,
                        windowTitle = event.windowTitle,
                        target = event.ax?.toTarget(),
                        cursor = Point(event.x, event.y),
                        displayId = event.displayId,
                        ownFrame = frame,
                        frameBefore = event.frameBefore,
                        clickCount = event.count,
                        button = event.button,
                    )
                }

                is RecorderEvent.Key -> {
                    // Any key ends a scroll burst, but a typing run ends only on combos, action
                    // keys or a token that cannot merge.
                    activeScrollRun = null
                    val span = spans.at(event.t)
                    val frame = forSeqFrames[event.seq]?.lastOrNull()?.file
                    if (event.kind == "combo") {
                        activeTypeRun = null
                        drafts += Draft(
                            firstSeq = event.seq,
                            t = event.t,
                            kind = StepKind.SHORTCUT,
                            app = span?.appName,
                            bundleId = event.bundleId ?: span?.bundleId,
                            windowTitle = event.windowTitle,
                            target = event.ax?.toTarget(),
                            ownFrame = frame,
                            shortcut = event.combo,
                        )
                        continue
                    }
                    // typing token
                    val run = activeTypeRun
                    // Merging needs the same bundle (event's, else the span's) and the same
                    // element key; two events without ax both give a null key and count as the
                    // same target.
                    val sameTarget = run != null &&
                        run.bundleId == (event.bundleId ?: span?.bundleId) &&
                        run.elementKey == elementKey(event.ax)
                    // Without a run the gap is Long.MAX_VALUE, so the merge branch cannot be
                    // taken.
                    val gap = if (run != null) event.t - run.endT else Long.MAX_VALUE
                    val special = event.kind == "special"
                    val specialName = when {
                        // The name comes from combo, else text, else "key", lowercased so "Return"
                        // matches ACTION_KEYS.
                        special -> (event.combo ?: event.text ?: "key").lowercase()
                        else -> null
                    }
                    // Action keys close the run and become their own shortcut step; other specials
                    // are written into the text as a bracketed name.
                    if (special && specialName in ACTION_KEYS) {
                        activeTypeRun = null
                        drafts += Draft(
                            firstSeq = event.seq,
                            t = event.t,
                            kind = StepKind.SHORTCUT,
                            app = span?.appName,
                            bundleId = event.bundleId ?: span?.bundleId,
                            windowTitle = event.windowTitle,
                            target = event.ax?.toTarget(),
                            ownFrame = frame,
                            shortcut = specialName,
                        )
                    } else if (run != null && sameTarget && gap <= options.typingGapMs) {
                        // Example: tokens "h", "i", then special "Delete" give rawText
                        // "hi[delete]".
                        run.rawText.append(specialName?.let { "[$it]" } ?: event.text.orEmpty())
                        run.endT = event.t
                        run.eventCount++
                        run.secure = run.secure || event.secure == SecureState.TRUE
                        // Only a non-null valueAfter replaces the stored one, so the latest
                        // reported field value wins.
                        event.valueAfter?.let { run.valueAfter = it }
                        if (frame != null) run.ownFrame = frame
                    } else {
                        val draft = Draft(
                            firstSeq = event.seq,
                            t = event.t,
                            kind = StepKind.TYPE,
                            app = span?.appName,
                            bundleId = event.bundleId ?: span?.bundleId,
                            windowTitle = event.windowTitle,
                            target = event.ax?.toTarget(),
                            ownFrame = frame,
                            elementKey = elementKey(event.ax),
                        )
                        draft.rawText.append(specialName?.let { "[$it]" } ?: event.text.orEmpty())
                        // A new run starts secure only if its first token is.
                        draft.secure = event.secure == SecureState.TRUE
                        draft.valueAfter = event.valueAfter
                        drafts += draft
                        activeTypeRun = draft
                    }
                }

                is RecorderEvent.Scroll -> {
                    activeTypeRun = null
                    val run = activeScrollRun
                    val gap = if (run != null) event.t - run.endT else Long.MAX_VALUE
                    // Scroll events join a burst only within scrollGapMs and in the same bundle: the
                    // event's own bundleId, else the active span's, as the burst stored it.
                    val span = spans.at(event.t)
                    val bundle = event.bundleId ?: span?.bundleId
                    // Example with scrollGapMs 300: events at 1000 and 1250 merge (endT becomes
                    // 1250), one at 1600 has gap 350 and starts a new burst.
                    if (run != null && gap <= options.scrollGapMs && run.bundleId == bundle) {
                        run.endT = event.t
                        run.eventCount++
                        run.cursor = Point(event.x, event.y)
                    } else {
                        val draft = Draft(
                            firstSeq = event.seq,
                            t = event.t,
                            kind = StepKind.SCROLL_BURST,
                            app = span?.appName,
                            bundleId = bundle,
                            cursor = Point(event.x, event.y),
                        )
                        drafts += draft
                        activeScrollRun = draft
                    }
                }

                is RecorderEvent.Marker -> {
                    // Runs are broken before the hotkey check, so hotkey markers still split
                    // typing and scrolling.
                    breakRun()
                    // hotkey markers produce no step
                    if (event.label.startsWith("hotkey:")) continue
                    val span = spans.at(event.t)
                    val frame = forSeqFrames[event.seq]?.lastOrNull()?.file
                    drafts += Draft(
                        firstSeq = event.seq,
                        t = event.t,
                        kind = StepKind.MARKER,
                        app = span?.appName,
                        bundleId = span?.bundleId,
                        ownFrame = frame,
                        markerLabel = event.label,
                    )
                }

                is RecorderEvent.Paused -> { breakRun(); if (pausedSince == null) pausedSince = event.t }
                is RecorderEvent.Resumed -> {
                    // A Resumed with no open pause adds nothing.
                    pausedSince?.let { pausedMs += event.t - it }
                    pausedSince = null
                }
                is RecorderEvent.Suppressed -> suppressedCounts[event.reason] =
                    (suppressedCounts[event.reason] ?: 0) + event.count
                is RecorderEvent.Heartbeat -> heartbeatCount++
                else -> Unit
            }
        }

        // Duration is the largest event time, measured from zero rather than from the first event.
        val durationMs = sorted.maxOfOrNull { it.t } ?: 0L
        // A pause never resumed is counted up to the last event time.
        pausedSince?.let { pausedMs += durationMs - it }

        // Scroll-burst frames: last frame during the burst or up to 1s after it.
        for (d in drafts) {
            if (d.kind != StepKind.SCROLL_BURST || d.ownFrame != null) continue
            // The frame must also fall in a span of the burst's bundle; a burst spanning 5000–5400
            // accepts frames from 5000 to 6400.
            val f = frames.lastOrNull { it.t >= d.t && it.t <= d.endT + 1_000 && spans.at(it.t)?.bundleId == d.bundleId }
            d.ownFrame = f?.file
        }

        // --- Narration alignment ---
        val segments = (transcript?.segments ?: emptyList()).flatMap { splitLong(it, options.maxSegmentMs) }
        var unmatched = 0
        for (seg in segments) {
            // A draft qualifies when the segment starts within narrationBeforeMs before to
            // narrationAfterMs after it; with 2000 and 1000, a segment at 10500 matches drafts at
            // t 9500–12500, nearest wins, ties by lower firstSeq. IDLE drafts added earlier in
            // this loop are excluded.
            val match = drafts.filter {
                it.kind != StepKind.IDLE &&
                    seg.startMs >= it.t - options.narrationBeforeMs &&
                    seg.startMs <= it.t + options.narrationAfterMs
            }.minWithOrNull(compareBy({ kotlin.math.abs(it.t - seg.startMs) }, { it.firstSeq }))
            if (match != null) {
                match.narration += NarrationRef(seg.startMs, seg.endMs, seg.text.trim())
            } else {
                // A segment with no nearby draft becomes its own IDLE step.
                unmatched++
                val span = spans.at(seg.startMs)
                // Looks up to 1s past the segment start and back frameLookbackMs, within the
                // bundle active at the segment start.
                val frame = frames.lastOrNull {
                    it.t <= seg.startMs + 1_000 &&
                        it.t >= seg.startMs - options.frameLookbackMs &&
                        spans.at(it.t)?.bundleId == span?.bundleId
                }
                val idle = Draft(
                    firstSeq = Long.MAX_VALUE,
                    t = seg.startMs,
                    kind = StepKind.IDLE,
                    app = span?.appName,
                    bundleId = span?.bundleId,
                    ownFrame = frame?.file,
                    idleKey = seg.startMs,
                )
                idle.endT = seg.endMs
                idle.narration += NarrationRef(seg.startMs, seg.endMs, seg.text.trim())
                // Idle steps represent no input events.
                idle.eventCount = 0
                drafts += idle
            }
        }

        // Frames for drafts missing one: nearest preceding frame in the same app span.
        for (d in drafts) {
            // IDLE drafts keep whatever frame their own search found, even none.
            if (d.ownFrame != null || d.kind == StepKind.IDLE) continue
            val span = spans.at(d.t)
            // Same span is tested by fromT, so a frame from an earlier visit to the same app is
            // not reused.
            d.ownFrame = frames.lastOrNull {
                it.t <= d.t && d.t - it.t <= options.frameLookbackMs &&
                    span != null && spans.at(it.t)?.fromT == span.fromT
            }?.file
        }

        // --- App-noise filter (narrated apps and markers survive) ---
        val activeTime = spans.groupBy { it.bundleId }
            .mapValues { (_, s) -> s.sumOf { it.toT - it.fromT } }
        val narratedBundles = drafts.filter { it.narration.isNotEmpty() }.map { it.bundleId }.toSet()
        // Example with noiseAppMs 2000: a bundle active 1500 ms with no narrated draft is dropped.
        val dropBundles = activeTime.filter { (bundle, ms) ->
            ms < options.noiseAppMs && bundle !in narratedBundles
        }.keys
        val beforeFilter = drafts.size
        // Markers survive even in dropped bundles.
        val filtered = drafts.filter { if (it.bundleId !in dropBundles) true else it.kind == StepKind.MARKER }
        val droppedByAppNoise = beforeFilter - filtered.size

        // --- Chronological order ---
        val ordered = filtered.sortedWith(compareBy({ it.t }, { it.firstSeq }, { it.idleKey ?: 0L }))
        // Step indexes are 1-based and assigned after filtering, so they are contiguous.
        val steps = ordered.mapIndexed { i, d -> d.toStep(i + 1) }

        return Timeline(
            recordingId = recordingId,
            steps = steps,
            apps = spans,
            stats = TimelineStats(
                eventCount = sorted.size,
                stepCount = steps.size,
                durationMs = durationMs,
                pausedMs = pausedMs,
                droppedByAppNoise = droppedByAppNoise,
                suppressedByReason = suppressedCounts,
                narrationSegments = segments.size,
                narrationSegmentsUnmatched = unmatched,
                framesTotal = frames.size,
                heartbeatCount = heartbeatCount,
            ),
        )
    }

    // --- Draft (mutable pre-step) ---

    private class Draft(
        val firstSeq: Long,
        val t: Long,
        val kind: StepKind,
        val app: String? = null,
        val bundleId: String? = null,
        val windowTitle: String? = null,
        val target: StepTarget? = null,
        var cursor: Point? = null,
        val displayId: Long? = null,
        var ownFrame: String? = null,
        val frameBefore: String? = null,
        val shortcut: String? = null,
        val clickCount: Int? = null,
        val button: String? = null,
        val markerLabel: String? = null,
        val elementKey: String? = null,
        val idleKey: Long? = null,
    ) {
        /**
         * Starts at the draft's time; merges extend it, and idle drafts set it to the segment end.
         */
        var endT: Long = t
        /**
         * Counts merged input events; merges increment it.
         */
        var eventCount = 1
        val rawText = StringBuilder()
        var secure = false
        var valueAfter: String? = null
        val narration = mutableListOf<NarrationRef>()

        /**
         * Typed text is produced only for non-secure TYPE drafts; a non-blank valueAfter of at
         * most 200 characters is preferred (textSource true), otherwise the raw keystroke text is
         * used (false). The step's end stretches to cover the latest narration end.
         */
        fun toStep(index: Int): Step {
            val (text, textSource) = when (kind) {
                StepKind.TYPE -> when {
                    secure -> Pair(null, null)
                    else -> {
                        val value = valueAfter
                        if (!value.isNullOrBlank() && value.length <= 200) {
                            Pair(value, true)
                        } else Pair(rawText.toString(), false)
                    }
                }
                else -> Pair(null, null)
            }
            // Idle ids use the segment start ("stp_n" prefix), others the first event's seq.
            val stepId = if (kind == StepKind.IDLE) "stp_n$idleKey" else "stp_$firstSeq"
            val narrationEndMs = narration.maxOfOrNull { it.endMs } ?: endT
            return Step(
                id = stepId,
                index = index,
                t = t,
                endT = maxOf(endT, narrationEndMs),
                kind = kind,
                app = app, bundleId = bundleId, windowTitle = windowTitle,
                target = target, cursor = cursor, displayId = displayId,
                frameFile = ownFrame,
                frameBefore = if (frameBefore != ownFrame) frameBefore else null,
                typedText = text, textSource = textSource, secure = secure,
                shortcut = shortcut, clickCount = clickCount, button = button,
                markerLabel = markerLabel, eventCount = eventCount,
                narration = narration.sortedBy { it.startMs },
            )
        }
    }

    // --- helpers ---

    private fun appSpans(events: List<RecorderEvent>): List<AppSpan> {
        // The last span ends at the latest event time.
        val end = events.maxOfOrNull { it.t } ?: 0L
        val apps = events.filterIsInstance<RecorderEvent.App>()
        val spans = mutableListOf<AppSpan>()
        apps.forEachIndexed { index, app ->
            if (spans.lastOrNull()?.bundleId == app.bundleId) return@forEachIndexed
            // a span lasts until the next App event with a different bundle
            val spanEnd = apps.drop(index + 1).firstOrNull { it.bundleId != app.bundleId }?.t ?: end
            // Example: App A at 0, A at 500, B at 900, A at 2000, last event 3000 give spans A
            // 0–900, B 900–2000, A 2000–3000.
            spans += AppSpan(app.bundleId, app.appName, app.t, spanEnd)
        }
        return spans
    }

    /**
     * Picks the last span in list order starting at or before t; earlier times fall back to the
     * first span, and an empty list gives null.
     */
    private fun List<AppSpan>.at(t: Long): AppSpan? =
        lastOrNull { it.fromT <= t } ?: firstOrNull()

    private fun splitLong(segment: Transcript.Segment, maxMs: Long): List<Transcript.Segment> {
        // Segments no longer than maxMs, or with only one sentence, are returned unchanged.
        val duration = segment.endMs - segment.startMs
        if (duration <= maxMs) return listOf(segment)
        // Splits after '.', '!' or '?' followed by whitespace, keeping the punctuation on the
        // sentence.
        val parts = segment.text.split(Regex("(?<=[.!?])\\s+")).filter { it.isNotBlank() }
        if (parts.size <= 1) return listOf(segment)
        // Floor of 1 keeps the division below from dividing by zero.
        val totalChars = parts.sumOf { it.length }.coerceAtLeast(1)
        var cursor = segment.startMs
        return parts.map { part ->
            val len = duration * part.length / totalChars
            val piece = Transcript.Segment(cursor, cursor + len, part, segment.confidence)
            cursor += len
            piece
        }
    }

    /**
     * Title falls back to the element description.
     */
    private fun AxElement.toTarget() = StepTarget(
        role = role, title = title ?: description, identifier = identifier,
        // values of secure elements are not carried over
        value = if (secure == true) null else value, path = path,
    )

    /**
     * Joins the non-null fields with "|", the path itself joined with "/"; absent fields are left
     * out, not kept as empty slots.
     */
    private fun elementKey(ax: AxElement?): String? = ax?.let {
        listOfNotNull(it.role, it.identifier, it.title, it.path?.joinToString("/")).joinToString("|")
    }

    /**
     * Names are lowercase to match the lowercased special-key name.
     */
    private val ACTION_KEYS = setOf("return", "enter", "tab", "escape", "esc")
}
