/*
 * Turns a recording's timeline into annotated PNG step images under a budget. Steps are filtered
 * to those with an existing frame, then near-duplicates are collapsed using perceptual hashes.
 * Each surviving step gets a PlanEntry whose mutable crop/before flags say which optional images
 * it wants. Trimming against the block budget happens before rendering, and trimming against the
 * byte budget happens after it, using the sizes of the files just written. Any file whose step or
 * flag was cleared by the second trim is deleted. Plan entries and rendered frames are matched by
 * step id throughout.
 */
package com.quameren.recorder.timeline

import com.quameren.recorder.DisplayInfo
import com.quameren.recorder.RecorderEvent
import com.quameren.recorder.Recording
import com.quameren.recorder.RecordingFiles
import java.awt.BasicStroke
import java.awt.Color
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.nio.file.Files
import java.nio.file.Path
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Renders downscaled step images: a full frame per selected step, plus an optional crop around the
 * cursor and, for clicks, an optional "before" frame, each marked with a red ring at the cursor.
 * Consecutive near-duplicate frames from the same app keep only the later step.
 *
 * Budgets ([FrameOptions.maxImageBlocks] / [FrameOptions.maxBytes]) shed optional images in tiers:
 * befores outside menus → crops → remaining befores, then whole steps (never the first or last),
 * least narrated and, on ties, latest first. Output files are named after the step ids.
 */
object FramePreparer {

    /**
     * Writes files into the output directory as a side effect and returns one PreparedFrame per
     * step that survives both budgets.
     */
    fun prepare(
        recording: Recording,
        timeline: Timeline,
        options: FrameOptions = FrameOptions(),
    ): List<PreparedFrame> {
        val outputDir = options.outputDir ?: recording.dir.resolve(RecordingFiles.PREPARED_DIR)
        Files.createDirectories(outputDir)
        // If several Frame events name the same file, associateBy keeps the last one.
        val framesByFile = recording.events.filterIsInstance<RecorderEvent.Frame>().associateBy { it.file }
        // Only the first Started event's displays are used; with none, cursorPixel falls back to
        // the frame's scale.
        val displays = recording.events.filterIsInstance<RecorderEvent.Started>()
            .firstOrNull()?.displays ?: emptyList()
        // A null onlySteps keeps every step.
        val steps = timeline.steps.filter { options.onlySteps == null || it.id in options.onlySteps }

        val selected = steps.filter { step ->
            step.kind in SELECTED_KINDS && step.frameFile != null && recording.framePath(step.frameFile).let(Files::exists)
        }
        // IDLE steps carry a frame only when they have narration; all other selected kinds always
        // do.
        val frameCarriers = selected.filter { it.kind != StepKind.IDLE || it.narration.isNotEmpty() }

        // A frame that nearly duplicates the previously kept one from the same app replaces it.
        val hashes = frameCarriers.associate { step ->
            step.id to runCatching {
                // Any failure here, including ImageIO returning null for an unreadable file,
                // yields a null hash, and such a step is never treated as a duplicate.
                pHash(ImageIO.read(recording.framePath(step.frameFile!!).toFile()))
            }.getOrNull()
        }
        val kept = mutableListOf<Step>()
        // Each step is compared only with the last kept step, so a run of near-duplicates A, B, C
        // collapses to just C.
        for (step in frameCarriers) {
            val previous = kept.lastOrNull()
            if (previous != null && isNearDuplicate(previous, step, hashes, options)) {
                kept.removeAt(kept.lastIndex)
            }
            kept.add(step)
        }

        // A crop is wanted whenever a cursor exists; a before image is wanted only for clicks
        // whose before frame exists on disk.
        val plan = kept.map { step ->
            PlanEntry(
                step = step,
                crop = step.cursor != null,
                before = step.kind == StepKind.CLICK && step.frameBefore?.let { Files.exists(recording.framePath(it)) } == true,
            )
        }.toMutableList()

        // Trim to the image-block budget, render, then trim to the byte budget.
        trim(plan, options) { it.sumOf(PlanEntry::blocks) > options.maxImageBlocks }
        // Only entries that survived the block trim are rendered, with their optional images as
        // currently flagged.
        val rendered = plan.associate { it.step.id to render(recording, it, framesByFile, displays, outputDir, options) }
        // This second trim measures real file sizes, so flags cleared here leave orphaned files
        // that the loop below deletes.
        trim(plan, options) { it.sumOf { entry -> bytesOf(rendered, entry) } > options.maxBytes }

        val keepIds = plan.associateBy { it.step.id }
        return rendered.values.mapNotNull { frame ->
            val entry = keepIds[frame.stepId]
            if (entry == null) {
                // Steps trimmed from the plan lose their rendered images as well.
                listOfNotNull(frame.fullPath, frame.cropPath, frame.beforePath).forEach(Files::deleteIfExists)
                return@mapNotNull null
            }
            // The also block runs only in the null branch and removes a crop the byte trim
            // dropped.
            val cropPath = if (entry.crop) frame.cropPath else null.also { frame.cropPath?.let(Files::deleteIfExists) }
            val beforePath = if (entry.before) frame.beforePath else null.also { frame.beforePath?.let(Files::deleteIfExists) }
            // Sizes and tokens are recomputed so they count only the files that remain.
            withSizes(frame.copy(cropPath = cropPath, beforePath = beforePath))
        }.sortedWith(PlanOrderComparator(plan))
    }

    /**
     * getValue cannot miss, because every plan entry at this point was rendered above.
     */
    private fun bytesOf(rendered: Map<String, PreparedFrame>, entry: PlanEntry): Long {
        val frame = rendered.getValue(entry.step.id)
        return Files.size(frame.fullPath) +
            (if (entry.crop) frame.cropPath?.let(Files::size) ?: 0L else 0L) +
            (if (entry.before) frame.beforePath?.let(Files::size) ?: 0L else 0L)
    }

    /** Sheds optional images tier by tier while [exceeds] holds, then drops whole entries (never the
     *  first or last), least narrated and, on ties, latest first. */
    private fun trim(plan: MutableList<PlanEntry>, options: FrameOptions, exceeds: (List<PlanEntry>) -> Boolean) {
        // Sorts by narration length ascending, then index descending: two entries with empty
        // narration at indices 3 and 7 yield 7 first.
        val byExpendability = compareBy<PlanEntry>({ it.narrationWeight }, { -it.step.index })
        // Iterates over a sorted snapshot and rechecks the budget before each strip, so stripping
        // stops as soon as the plan fits.
        fun dropTier(select: (PlanEntry) -> Boolean, strip: (PlanEntry) -> Unit) {
            plan.filter(select).sortedWith(byExpendability).forEach { entry ->
                if (!exceeds(plan)) return
                strip(entry)
            }
        }
        // A before whose target has no role counts as outside menus, since null is not in
        // MENU_ROLES.
        dropTier({ it.before && it.step.target?.role !in MENU_ROLES }) { it.before = false } // ① befores outside menus
        dropTier({ it.crop }) { it.crop = false }                                            // ② then all crops
        dropTier({ it.before }) { it.before = false }                                        // ③ then remaining befores
        // Removes only from the interior of the plan; with a plan of five, candidates are
        // positions 1 to 3, and the loop ends at two entries even if still over budget.
        while (exceeds(plan) && plan.size > 2) {
            plan.subList(1, plan.size - 1).minWithOrNull(byExpendability)?.let(plan::remove)
                ?: break // ④ drop whole entries, never the first or last
        }
    }

    private val MENU_ROLES = setOf("AXMenuItem", "AXMenuButton", "AXPopUpButton", "AXMenuBarItem", "AXComboBox", "AXMenu")
    private val SELECTED_KINDS = setOf(StepKind.CLICK, StepKind.SHORTCUT, StepKind.APP_SWITCH, StepKind.MARKER, StepKind.TYPE, StepKind.IDLE)

    internal data class PlanEntry(val step: Step, var crop: Boolean, var before: Boolean) {
        // The full image always counts as one block, so an entry with a crop and a before costs 3.
        val blocks: Int get() = 1 + (if (crop) 1 else 0) + (if (before) 1 else 0)
        // Expendability uses the length of narrationText, not the narration list that decides IDLE
        // selection.
        val narrationWeight: Int get() = step.narrationText.length
    }

    private fun isNearDuplicate(
        previous: Step,
        current: Step,
        hashes: Map<String, Long?>,
        options: FrameOptions,
    ): Boolean {
        // Frames from different apps are never merged, however similar.
        if (previous.bundleId != current.bundleId) return false
        val a = hashes[previous.id] ?: return false
        val b = hashes[current.id] ?: return false
        // Counts differing hash bits (the Hamming distance) against the tolerance.
        if (java.lang.Long.bitCount(a xor b) > options.nearDuplicateDistance) return false
        // If either step lacks a cursor, image similarity alone decides.
        val pa = previous.cursor ?: return true
        val pb = current.cursor ?: return true
        // Distance is measured in recorded cursor coordinates, before any mapping to pixels.
        return hypot(pa.x - pb.x, pa.y - pb.y) <= options.nearDuplicateCursorPx
    }

    private fun render(
        recording: Recording,
        entry: PlanEntry,
        framesByFile: Map<String, RecorderEvent.Frame>,
        displays: List<DisplayInfo>,
        dir: Path,
        options: FrameOptions,
    ): PreparedFrame {
        val step = entry.step
        val frameFile = step.frameFile!!
        // An unreadable frame becomes a 1×1 placeholder, so the step still yields a full image.
        val image = ImageIO.read(recording.framePath(frameFile).toFile())
            ?: BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB)
        // core is the cursor position in the source image's pixel space.
        val core = step.cursor?.let { cursorPixel(it.x, it.y, framesByFile[frameFile], step.displayId, displays, image) }

        val full = image.downscaledTo(options.fullMaxWidth)
        // For example, a 2880-wide source downscaled to 1280 gives 0.444, which moves the ring
        // into the smaller image.
        val fullScale = full.width.toDouble() / image.width
        core?.let { drawRing(full, it.first * fullScale, it.second * fullScale, options.ringDiameter) }
        val fullPath = dir.resolve("${step.id}.full.png")
        ImageIO.write(full, "png", fullPath.toFile())
        // This token count is provisional; withSizes recomputes it from the files on disk.
        var tokens = tokensFor(full)

        val cropPath = if (entry.crop && core != null) {
            // The crop is cut from the full-resolution source, so it keeps detail lost in the
            // downscaled image.
            val (crop, cpx, cpy) = crop(image, core.first, core.second, options.cropWidth, options.cropHeight)
            drawRing(crop, cpx, cpy, options.ringDiameter)
            val path = dir.resolve("${step.id}.crop.png")
            ImageIO.write(crop, "png", path.toFile())
            tokens += tokensFor(crop)
            path
        } else {
            null
        }

        val beforePath = if (entry.before && step.frameBefore != null) {
            val beforeFile = step.frameBefore
            // If the before frame cannot be read, no before file is written and beforePath stays
            // null.
            ImageIO.read(recording.framePath(beforeFile).toFile())?.let { before ->
                val beforeFull = before.downscaledTo(options.fullMaxWidth)
                // The step's own cursor is used, mapped through the before frame's display and
                // scale.
                val beforeCore = step.cursor?.let {
                    cursorPixel(it.x, it.y, framesByFile[beforeFile], step.displayId, displays, before)
                }
                beforeCore?.let {
                    // The width ratio scales both axes, which keeps the aspect ratio because
                    // downscaledTo derives height from it.
                    drawRing(
                        beforeFull,
                        it.first * beforeFull.width / before.width,
                        it.second * beforeFull.width / before.width,
                        options.ringDiameter,
                    )
                }
                val path = dir.resolve("${step.id}.before.png")
                ImageIO.write(beforeFull, "png", path.toFile())
                tokens += tokensFor(beforeFull)
                path
            }
        } else {
            null
        }

        // bytes is a placeholder that withSizes fills in.
        return withSizes(
            PreparedFrame(
                stepId = step.id,
                fullPath = fullPath,
                cropPath = cropPath,
                beforePath = beforePath,
                approxTokens = tokens,
                bytes = 0,
            )
        )
    }

    /**
     * Skips paths that no longer exist and rereads each remaining image to count its tokens.
     */
    private fun withSizes(frame: PreparedFrame): PreparedFrame {
        val paths = listOfNotNull(frame.fullPath, frame.cropPath, frame.beforePath).filter(Files::exists)
        return frame.copy(
            bytes = paths.sumOf(Files::size),
            approxTokens = paths.sumOf { ImageIO.read(it.toFile())?.let(::tokensFor) ?: 0 },
        )
    }

    /**
     * Roughly one token per 750 pixels, at least 1: 1280×800 gives 1365.
     */
    fun tokensFor(image: BufferedImage): Int =
        ((image.width.toLong() * image.height) / 750).toInt().coerceAtLeast(1)

    /** Maps a recorded point into the image's pixel space using the matching display's bounds,
     *  falling back to the frame's scale. */
    internal fun cursorPixel(
        x: Double,
        y: Double,
        frame: RecorderEvent.Frame?,
        displayId: Long?,
        displays: List<DisplayInfo>,
        image: BufferedImage,
    ): Pair<Double, Double> {
        // The frame's display id takes priority over the step's; if neither matches, the first
        // display is used.
        val display = displays.firstOrNull { it.id == (frame?.displayId ?: displayId) }
            ?: displays.firstOrNull()
        // With display x=1440, w=1440 and an image 2880 wide, s=2, so recorded x=1500 maps to
        // pixel 120.
        return if (display != null && display.w > 0.0) {
            val s = image.width / display.w
            ((x - display.x) * s) to ((y - display.y) * s)
        } else {
            // Without usable display bounds, the frame's scale is used, or 1.0 when that is absent
            // too.
            val s = frame?.scale ?: 1.0
            (x * s) to (y * s)
        }
    }

    private fun BufferedImage.downscaledTo(maxWidth: Int): BufferedImage {
        // Never upscales; it returns a copy so that drawing the ring leaves the source untouched.
        if (width <= maxWidth) return copyRgb(this)
        // Keeps the aspect ratio: a 2880×1800 image at maxWidth 1280 becomes 1280×800.
        val height = (height.toDouble() * maxWidth / width).roundToInt().coerceAtLeast(1)
        val scaled = BufferedImage(maxWidth, height, BufferedImage.TYPE_INT_RGB)
        val g = scaled.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
        g.drawImage(this, 0, 0, maxWidth, height, null)
        g.dispose()
        return scaled
    }

    /** Draws the image into its own packed RGB buffer, so subimage views no longer share the
     *  source's pixels. */
    private fun copyRgb(source: BufferedImage): BufferedImage {
        val copy = BufferedImage(source.width, source.height, BufferedImage.TYPE_INT_RGB)
        val g = copy.createGraphics()
        g.drawImage(source, 0, 0, null)
        g.dispose()
        return copy
    }

    private fun crop(image: BufferedImage, x: Double, y: Double, width: Int, height: Int): Triple<BufferedImage, Double, Double> {
        // The crop window shrinks to the image when the image is smaller than the requested size.
        val w = minOf(width, image.width)
        val h = minOf(height, image.height)
        // Clamping keeps the window inside the image: cursor x=10 with w=400 gives left −190,
        // clamped to 0.
        val left = (x - w / 2.0).roundToInt().coerceIn(0, image.width - w)
        val top = (y - h / 2.0).roundToInt().coerceIn(0, image.height - h)
        // getSubimage shares the source raster, so copying stops the ring from marking the
        // original image.
        val sub = copyRgb(image.getSubimage(left, top, w, h))
        // Returns the cursor relative to the crop, which is off-centre when the window was
        // clamped.
        return Triple(sub, x - left, y - top)
    }

    private fun drawRing(image: BufferedImage, x: Double, y: Double, diameter: Int) {
        // Images smaller than the ring are left unmarked.
        if (image.width < diameter || image.height < diameter) return
        val g = image.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        val left = (x - diameter / 2.0).roundToInt()
        val top = (y - diameter / 2.0).roundToInt()
        // A wider white stroke under the narrower red one gives the ring an outline visible on any
        // background.
        g.stroke = BasicStroke(5f)
        g.color = Color.WHITE
        g.drawOval(left, top, diameter, diameter)
        g.stroke = BasicStroke(3f)
        g.color = Color(0xE5, 0x1C, 0x23)
        g.drawOval(left, top, diameter, diameter)
        g.dispose()
    }

    // --- perceptual hash: 32x32 gray → 8x8 DCT → bits above median ---

    private val COS = Array(8) { i -> DoubleArray(32) { j -> cos((2 * j + 1) * i * PI / 64.0) } }

    /**
     * Returns a 64-bit hash; similar images differ in few bits, which isNearDuplicate counts.
     */
    fun pHash(image: BufferedImage): Long {
        val size = 32
        val small = BufferedImage(size, size, BufferedImage.TYPE_INT_RGB)
        val g = small.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
        g.drawImage(image, 0, 0, size, size, null)
        g.dispose()
        val gray = Array(size) { y ->
            DoubleArray(size) { x ->
                val rgb = small.getRGB(x, y)
                // Luma with the standard BT.601 weights.
                0.299 * ((rgb shr 16) and 0xFF) + 0.587 * ((rgb shr 8) and 0xFF) + 0.114 * (rgb and 0xFF)
            }
        }
        // Only the 8×8 lowest-frequency DCT coefficients are computed, since COS holds only eight
        // frequency rows.
        val dct = Array(8) { u ->
            DoubleArray(8) { v ->
                var sum = 0.0
                for (x in 0 until size) for (y in 0 until size) sum += gray[y][x] * COS[u][x] * COS[v][y]
                // Orthonormal DCT-II scaling for a 32-point transform.
                val au = if (u == 0) sqrt(1.0 / size) else sqrt(2.0 / size)
                val av = if (v == 0) sqrt(1.0 / size) else sqrt(2.0 / size)
                au * av * sum
            }
        }
        // Flattened row-major, so index u*8+v and index 0 is the DC term.
        val values = (0 until 64).map { dct[it / 8][it % 8] }
        // Of the 63 non-DC values sorted, index 31 is the median.
        val median = values.drop(1).sorted()[63 / 2] // 63 coefficients, ignore DC
        var bits = 0L
        // Bits 0 to 62 are set for coefficients strictly above the median, so bit 63 is never set.
        values.drop(1).forEachIndexed { index, v -> if (v > median) bits = bits or (1L shl index) }
        return bits
    }
}
