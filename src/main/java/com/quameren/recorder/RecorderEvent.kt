/*
 * Models events reported by a recorder as a sealed class hierarchy, with one data class per event
 * kind plus an Unknown fallback. Every subclass carries the same four common properties, including
 * a raw JsonObject, next to kind-specific typed fields, most of them nullable. The type property
 * reads the kind string straight from raw rather than from the subclass. Callers can therefore
 * branch exhaustively over the subclasses or inspect that string.
 */
package com.quameren.recorder

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Being sealed, the subclasses below are the only ones, so a when expression over RecorderEvent
 * can be exhaustive without an else branch.
 */
sealed class RecorderEvent {
    abstract val t: Long
    abstract val ts: String?
    abstract val seq: Long
    /**
     * Each subclass is a data class that lists raw in its constructor, so raw takes part in equals
     * and hashCode. Two events with identical typed fields but different JSON are therefore
     * unequal.
     */
    abstract val raw: JsonObject

    /**
     * Recomputed on each access. A missing key or a JSON null both give "unknown", since
     * contentOrNull is null for JsonNull: {} yields "unknown" and {"type":"click"} yields "click".
     * A non-primitive value such as an object makes jsonPrimitive throw. The result need not match
     * the subclass, so an Unknown event can still report a specific type string.
     */
    val type: String get() = raw["type"]?.jsonPrimitive?.contentOrNull ?: "unknown"

    data class Started(
        override val t: Long, override val ts: String?, override val seq: Long, override val raw: JsonObject,
        val sessionId: String?, val helperVersion: String?,
        val permissions: HelperPermissions?, val displays: List<DisplayInfo>,
    ) : RecorderEvent()

    data class Permissions(
        override val t: Long, override val ts: String?, override val seq: Long, override val raw: JsonObject,
        val permissions: HelperPermissions,
    ) : RecorderEvent()

    data class Frame(
        override val t: Long, override val ts: String?, override val seq: Long, override val raw: JsonObject,
        val file: String, val reason: String?, val forSeq: Long?, val tCapture: Long?,
        val x: Double?, val y: Double?, val displayId: Long?, val w: Int?, val h: Int?, val scale: Double?,
    ) : RecorderEvent()

    data class Click(
        override val t: Long, override val ts: String?, override val seq: Long, override val raw: JsonObject,
        val button: String, val count: Int, val x: Double, val y: Double, val displayId: Long?,
        val bundleId: String?, val windowTitle: String?, val ax: AxElement?,
        val frameBefore: String?, val frameAfter: String?,
    ) : RecorderEvent()

    data class Scroll(
        override val t: Long, override val ts: String?, override val seq: Long, override val raw: JsonObject,
        val x: Double, val y: Double, val dx: Double, val dy: Double, val bundleId: String?,
    ) : RecorderEvent()

    data class Key(
        override val t: Long, override val ts: String?, override val seq: Long, override val raw: JsonObject,
        val kind: String, val text: String?, val combo: String?, val bundleId: String?,
        val windowTitle: String?, val ax: AxElement?, val secure: SecureState, val valueAfter: String?,
    ) : RecorderEvent()

    data class App(
        override val t: Long, override val ts: String?, override val seq: Long, override val raw: JsonObject,
        val bundleId: String?, val appName: String?, val pid: Long?,
        val windowTitle: String?, val windowId: Long?, val windowBounds: Rect?,
    ) : RecorderEvent()

    data class Marker(
        override val t: Long, override val ts: String?, override val seq: Long, override val raw: JsonObject,
        val label: String,
    ) : RecorderEvent()

    data class Paused(
        override val t: Long, override val ts: String?, override val seq: Long, override val raw: JsonObject,
        val source: String?,
    ) : RecorderEvent()

    data class Resumed(
        override val t: Long, override val ts: String?, override val seq: Long, override val raw: JsonObject,
        val source: String?,
    ) : RecorderEvent()

    data class Suppressed(
        override val t: Long, override val ts: String?, override val seq: Long, override val raw: JsonObject,
        val count: Int, val reason: String,
    ) : RecorderEvent()

    /**
     * paused is required here, while the three counters are nullable.
     */
    data class Heartbeat(
        override val t: Long, override val ts: String?, override val seq: Long, override val raw: JsonObject,
        val paused: Boolean, val frames: Long?, val events: Long?, val bytes: Long?,
    ) : RecorderEvent()

    /**
     * fatal is non-null here, unlike most optional fields, so every Error states whether it is
     * fatal.
     */
    data class Error(
        override val t: Long, override val ts: String?, override val seq: Long, override val raw: JsonObject,
        val code: String, val message: String?, val fatal: Boolean,
    ) : RecorderEvent()

    data class StopRequested(
        override val t: Long, override val ts: String?, override val seq: Long, override val raw: JsonObject,
        val source: String?,
    ) : RecorderEvent()

    data class Stopped(
        override val t: Long, override val ts: String?, override val seq: Long, override val raw: JsonObject,
        val reason: String?, val frames: Long?, val events: Long?,
    ) : RecorderEvent()

    /**
     * Holds only the common properties, so any other data in such an event is reachable only
     * through raw.
     */
    data class Unknown(
        override val t: Long, override val ts: String?, override val seq: Long, override val raw: JsonObject,
    ) : RecorderEvent()
}
