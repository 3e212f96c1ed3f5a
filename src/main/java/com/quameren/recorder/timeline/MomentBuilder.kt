/*
 * Builds moments in one pass over the data. First the App events become page changes and the steps
 * are sorted by time. Action steps are then grouped by page and length, short groups are folded
 * forward, and idle steps and narration are placed by time overlap. Each group is then mapped to a
 * Moment, using phrase, actions and shots for the text and screenshots. No state is kept between
 * calls.
 */
package com.quameren.recorder.timeline

import com.quameren.recorder.RecorderEvent
import java.util.Locale

/**
 * Groups the steps of a [Timeline] into [Moment]s: runs of steps on the same
 * page (bundle id and window title), bounded by a maximum moment length.
 * Moments that are too short are merged forward, and narration is attached
 * to the moment it overlaps the most.
 */
public object MomentBuilder {

    /**
     * With no steps this returns an empty list; narration and frames are then ignored.
     */
    public fun build(
        timeline: Timeline,
        events: List<RecorderEvent>,
        options: MomentOptions = MomentOptions(),
    ): List<Moment> {
        val pages = pageChanges(events)
        // Ties on time keep step index order.
        val ordered = timeline.steps.sortedWith(compareBy({ it.t }, { it.index }))
        // If every step is idle, this is Long.MAX_VALUE, so each idle step becomes its own intro
        // group.
        val firstActionT = ordered.firstOrNull { it.kind != StepKind.IDLE }?.t ?: Long.MAX_VALUE

        val groups = ArrayList<Group>()
        for (step in ordered) {
            if (step.kind == StepKind.IDLE) {
                // Idle time before the first action becomes its own intro moment;
                // later idle steps are attached once the moments are known.
                if (step.t < firstActionT) {
                    // Each early idle step gets a separate intro group; consecutive ones are not
                    // joined.
                    groups += Group(null, step.t, true).apply { steps += step }
                }
                continue
            }
            // Takes the latest page change at or before the step. A step before every change uses
            // the first page. With no App events, a page is built from the step itself.
            val page = pages.lastOrNull { it.t <= step.t }
                ?: pages.firstOrNull()
                ?: Page(0L, step.bundleId, null, step.app)
            // Intro groups never take action steps, so the first action always opens a new group.
            val current = groups.lastOrNull()?.takeIf { !it.intro }
            val pageChanged = current != null && current.page?.key != page.key
            // Length is measured from the group start: with a start of 1000 and the 20000 default,
            // a step at 21000 stays and one at 21001 opens a new group.
            val tooLong = current != null && step.t - current.start > options.maxMomentMs
            if (current != null && !pageChanged && !tooLong) {
                current.steps += step
            } else {
                groups += Group(page, step.t).apply { steps += step }
            }
        }

        // Fold moments shorter than the minimum into the following one.
        val merged = ArrayList<Group>()
        for ((i, group) in groups.withIndex()) {
            val next = groups.getOrNull(i + 1)
            // The last group and intro groups are never folded. Since next.start is moved back,
            // the next group is measured from the earlier start when its own turn comes, so folds
            // can cascade.
            if (!group.intro && next != null && !next.intro &&
                group.end - group.start < options.minMomentMs
            ) {
                // With start 0, end 1000 and the 1500 default, the group is put in front of the
                // next group's steps.
                next.steps.addAll(0, group.steps)
                next.start = group.start
                continue
            }
            merged += group
        }

        // Each window runs from its group's start to the next group's start; the last one is
        // open-ended.
        val windows = merged.mapIndexed { i, group ->
            group.start to (merged.getOrNull(i + 1)?.start ?: Long.MAX_VALUE)
        }

        // Index of the moment window that overlaps [start, end] the most; the first
        // window is treated as reaching back indefinitely.
        fun momentAt(start: Long, end: Long): Int {
            var best = 0
            var bestOverlap = Long.MIN_VALUE
            for ((i, window) in windows.withIndex()) {
                val from = if (i == 0) Long.MIN_VALUE else window.first
                // Overlap may be negative; strict > keeps the earliest window on ties. For windows
                // [0,5000) and [5000,∞), span 4000..7000 scores 1000 against 2000, so window 1
                // wins.
                val overlap = minOf(end, window.second) - maxOf(start, from)
                if (overlap > bestOverlap) {
                    bestOverlap = overlap
                    best = i
                }
            }
            return best
        }

        for (step in ordered.filter { it.kind == StepKind.IDLE && it.t >= firstActionT }) {
            // getOrNull covers an empty merged list, where momentAt still returns 0.
            merged.getOrNull(momentAt(step.t, step.endT))?.steps?.add(step)
        }

        val narrationBuckets = Array<MutableList<NarrationRef>>(merged.size) { ArrayList() }
        if (merged.isNotEmpty()) {
            // distinct drops refs shared by several steps; sorting by start makes each bucket join
            // its text in time order.
            for (ref in ordered.flatMap { it.narration }.distinct().sortedWith(NarrationStartComparator())) {
                // A ref with endMs at or before startMs is widened to one ms, so a point in time
                // still scores by overlap.
                narrationBuckets[momentAt(ref.startMs, maxOf(ref.endMs, ref.startMs + 1L))].add(ref)
            }
        }

        val frames = events.filterIsInstance<RecorderEvent.Frame>().filter { it.file.isNotBlank() }

        return merged.mapIndexed { i, group ->
            val steps = group.steps
            val actionSteps = steps.filter { it.kind != StepKind.IDLE }
            // Frame choice: the last action step with a frame, then any step with one, then the
            // last Frame event from start to one second after the end.
            val frameFile = actionSteps.lastOrNull { it.frameFile != null }?.frameFile
                ?: steps.lastOrNull { it.frameFile != null }?.frameFile
                ?: frames.lastOrNull { it.t in group.start..(group.end + 1000) }?.file
            Moment(
                steps.first().id,
                i + 1,
                group.start,
                maxOf(group.end, narrationBuckets[i].maxOfOrNull { it.endMs } ?: 0L),
                group.page?.app ?: steps.firstNotNullOfOrNull { it.app },
                group.page?.title,
                actions(actionSteps, options.maxActions),
                narrationBuckets[i].joinToString(" ") { it.text.trim() }.replace(Regex("\\s+"), " ").trim(),
                frameFile,
                steps.map { it.id },
                shots(actionSteps, frameFile, options.maxShots),
            )
        }
    }

    /**
     * One shot per distinct frame file, captioned by its step's phrase. With none, the moment
     * frame is used with no caption. Above max, shots are spread out.
     */
    private fun shots(steps: List<Step>, fallback: String?, max: Int): List<MomentShot> {
        val all = steps.filter { it.frameFile != null }
            .map { step ->
                MomentShot(step.frameFile!!, phrase(step)?.replaceFirstChar { it.uppercase(Locale.ROOT) })
            }
            .distinctBy { it.frameFile }
            .ifEmpty { listOfNotNull(fallback?.let { MomentShot(it, null) }) }
        if (all.size <= max) return all
        // Pick shots spread evenly from first to last.
        return (0 until max)
            .map { all[it * (all.size - 1) / maxOf(max - 1, 1)] }
            .distinctBy { it.frameFile }
    }

    /**
     * Null means the step adds no phrase or caption.
     */
    private fun phrase(step: Step): String? = when (step.kind) {
        StepKind.APP_SWITCH -> step.app?.let { "switched to $it" }
        StepKind.CLICK -> step.target?.label?.takeIf { it.isNotBlank() }
            ?.let { "clicked \"${it.short()}\"" } ?: "clicked"
        // Secure typing never shows the typed text.
        StepKind.TYPE -> if (step.secure) {
            "typed a password"
        } else if (!step.typedText.isNullOrBlank()) {
            "typed \"${step.typedText.short()}\""
        } else {
            null
        }
        StepKind.SHORTCUT -> step.shortcut?.let { "pressed $it" }
        StepKind.SCROLL_BURST -> "scrolled"
        StepKind.MARKER -> step.markerLabel?.let { "marked \"${it.short()}\"" }
        StepKind.IDLE -> null
    }

    private fun actions(steps: List<Step>, max: Int): List<String> {
        val out = ArrayList<String>()
        for (step in steps) {
            val phrase = phrase(step) ?: continue
            if (phrase !in out) out += phrase
        }
        // A bare "clicked" adds nothing next to other actions.
        if (out.size > 1) out.remove("clicked")
        // Phrases keep first-seen order without repeats; 6 phrases with max 4 give 4 plus "…".
        return if (out.size > max) out.take(max) + "…" else out
    }

    /**
     * Returns page changes in time order, one per run of App events with the same bundle id and
     * title.
     */
    private fun pageChanges(events: List<RecorderEvent>): List<Page> {
        val out = ArrayList<Page>()
        for (e in events.filterIsInstance<RecorderEvent.App>().sortedBy { it.t }) {
            val prev = out.lastOrNull()
            // Keep the previous title while staying in the same app without a new one.
            val title = e.windowTitle?.takeIf { it.isNotBlank() }
                ?: prev?.title?.takeIf { prev.bundleId == e.bundleId }
            val page = Page(e.t, e.bundleId, title, e.appName)
            // Skipping repeats keeps each page's t at the first event of its run.
            if (prev != null && prev.key == page.key) continue
            out += page
        }
        return out
    }

    private fun String.short(max: Int = 40): String =
        if (length <= max) this else take(max - 1).trimEnd() + "…"

    /**
     * page is null only for intro groups; start is mutable because folding moves it earlier.
     */
    private class Group(val page: Page?, var start: Long, val intro: Boolean = false) {
        val steps: MutableList<Step> = ArrayList()

        /** Time of the last non-idle step, or of the last step if all are idle. */
        val end: Long
            get() = steps.filter { it.kind != StepKind.IDLE }.ifEmpty { steps }.maxOf { it.t }
    }

    private data class Page(
        val t: Long,
        val bundleId: String?,
        val title: String?,
        val app: String?,
    ) {
        /**
         * The app name is left out of the key, so a changed name alone does not start a new page.
         */
        val key: Pair<String?, String?>
            get() = bundleId to title
    }
}

/**
 * sortedWith is stable, so refs with equal starts keep their distinct() order.
 */
private class NarrationStartComparator : Comparator<NarrationRef> {
  override fun compare(a: NarrationRef, b: NarrationRef) = a.startMs.compareTo(b.startMs)
}
