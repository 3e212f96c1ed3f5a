package com.quameren.recorder

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement

/**
 * Reads and writes the helper's JSON-lines protocol: one JSON object per line, whose `type` picks
 * the [RecorderEvent] subclass and whose keys carry its properties under the same names.
 */
object RecorderEventCodec {
    /** The one Json configuration used for events, manifests and transcripts. */
    val json: Json = Json {
        // Keys a nested class does not declare are skipped rather than failing the decode.
        ignoreUnknownKeys = true
        // Defaults are written too, so a manifest always carries formatVersion, incomplete and the
        // other defaulted fields.
        encodeDefaults = true
    }

    /**
     * Decodes one event object. A known type lacking a required property, or holding a value of
     * the wrong kind, throws; an unrecognised or missing type gives [RecorderEvent.Unknown].
     */
    fun decode(obj: JsonObject): RecorderEvent {
        // t and seq are read before the type switch, so every type needs them, even an unknown
        // one; without them decode throws.
        val t = obj.long("t") ?: missing("t")
        val ts = obj.string("ts")
        val seq = obj.long("seq") ?: missing("seq")
        // A type that is missing, JSON null or not a primitive becomes null here and falls to
        // Unknown.
        return when ((obj["type"] as? JsonPrimitive)?.contentOrNull) {
            "started" -> RecorderEvent.Started(
                t, ts, seq, obj, obj.string("sessionId"), obj.string("helperVersion"),
                obj.nested<HelperPermissions>("permissions"), obj.nested<List<DisplayInfo>>("displays").orEmpty(),
            )
            "permissions" -> RecorderEvent.Permissions(
                t, ts, seq, obj, obj.nested<HelperPermissions>("permissions") ?: missing("permissions"),
            )
            "frame" -> RecorderEvent.Frame(
                t, ts, seq, obj, obj.string("file") ?: missing("file"), obj.string("reason"),
                obj.long("forSeq"), obj.long("tCapture"), obj.double("x"), obj.double("y"),
                obj.long("displayId"), obj.int("w"), obj.int("h"), obj.double("scale"),
            )
            "click" -> RecorderEvent.Click(
                t, ts, seq, obj, obj.string("button") ?: missing("button"), obj.int("count") ?: missing("count"),
                obj.double("x") ?: missing("x"), obj.double("y") ?: missing("y"), obj.long("displayId"),
                obj.string("bundleId"), obj.string("windowTitle"), obj.nested<AxElement>("ax"),
                obj.string("frameBefore"), obj.string("frameAfter"),
            )
            "scroll" -> RecorderEvent.Scroll(
                t, ts, seq, obj, obj.double("x") ?: missing("x"), obj.double("y") ?: missing("y"),
                obj.double("dx") ?: missing("dx"), obj.double("dy") ?: missing("dy"), obj.string("bundleId"),
            )
            "key" -> RecorderEvent.Key(
                t, ts, seq, obj, obj.string("kind") ?: missing("kind"), obj.string("text"), obj.string("combo"),
                obj.string("bundleId"), obj.string("windowTitle"), obj.nested<AxElement>("ax"),
                when (obj.boolean("secure")) {
                    // secure has three states: an absent or JSON null flag becomes UNKNOWN, never
                    // FALSE.
                    true -> SecureState.TRUE
                    false -> SecureState.FALSE
                    null -> SecureState.UNKNOWN
                },
                obj.string("valueAfter"),
            )
            "app" -> RecorderEvent.App(
                t, ts, seq, obj, obj.string("bundleId"), obj.string("appName"), obj.long("pid"),
                obj.string("windowTitle"), obj.long("windowId"), obj.nested<Rect>("windowBounds"),
            )
            "marker" -> RecorderEvent.Marker(t, ts, seq, obj, obj.string("label") ?: missing("label"))
            "paused" -> RecorderEvent.Paused(t, ts, seq, obj, obj.string("source"))
            "resumed" -> RecorderEvent.Resumed(t, ts, seq, obj, obj.string("source"))
            "suppressed" -> RecorderEvent.Suppressed(
                t, ts, seq, obj, obj.int("count") ?: missing("count"), obj.string("reason") ?: missing("reason"),
            )
            "heartbeat" -> RecorderEvent.Heartbeat(
                t, ts, seq, obj, obj.boolean("paused") ?: missing("paused"),
                obj.long("frames"), obj.long("events"), obj.long("bytes"),
            )
            "error" -> RecorderEvent.Error(
                t, ts, seq, obj, obj.string("code") ?: missing("code"), obj.string("message"),
                obj.boolean("fatal") ?: false,
            )
            "stopRequested" -> RecorderEvent.StopRequested(t, ts, seq, obj, obj.string("source"))
            "stopped" -> RecorderEvent.Stopped(
                t, ts, seq, obj, obj.string("reason"), obj.long("frames"), obj.long("events"),
            )
            else -> RecorderEvent.Unknown(t, ts, seq, obj)
        }
    }

    /** Decodes one line of events.jsonl; null for a blank, non-JSON, non-object or undecodable line. */
    fun decodeLine(line: String): RecorderEvent? {
        // Blank lines, such as a trailing newline, are skipped without parsing.
        if (line.isBlank()) return null
        // runCatching is inline, so `return null` exits decodeLine itself. Any parse or decode
        // exception, such as a missing required field, also gives null, so one bad line is dropped
        // rather than ending the read.
        return runCatching { decode(json.parseToJsonElement(line) as? JsonObject ?: return null) }.getOrNull()
    }

    /** Builds the object {type, t, seq, fields…} and decodes it, for events the app synthesizes. */
    fun event(type: String, t: Long, seq: Long, fields: Map<String, JsonPrimitive>): RecorderEvent =
        decode(JsonObject(mapOf("type" to JsonPrimitive(type), "t" to JsonPrimitive(t), "seq" to JsonPrimitive(seq)) + fields))

    /**
     * The Nothing return type lets `?: missing(key)` turn a nullable read into a non-null value.
     */
    private fun missing(key: String): Nothing = throw IllegalArgumentException("Missing required field \"$key\"")

    /** The value under [key], null when it is absent or JSON null. */
    private fun JsonObject.value(key: String): JsonElement? = this[key]?.takeIf { it !is JsonNull }

    /**
     * An array or object where a single value is expected throws instead of reading as absent.
     */
    private fun JsonObject.primitive(key: String): JsonPrimitive? = value(key)?.let {
        it as? JsonPrimitive ?: throw IllegalArgumentException("\"$key\" is not a single value")
    }

    /**
     * Unlike long and double, a bare number such as 5 throws here, because it is not a JSON
     * string.
     */
    private fun JsonObject.string(key: String): String? = primitive(key)?.let {
        require(it.isString) { "\"$key\" is not a string" }
        it.content
    }

    /**
     * content is read whether quoted or not, so both 5 and "5" give 5. A value such as 5.0, true
     * or "soon" throws.
     */
    private fun JsonObject.long(key: String): Long? = primitive(key)?.content?.let {
        it.toLongOrNull() ?: throw IllegalArgumentException("\"$key\" is not a whole number")
    }

    /**
     * Range-checked, so a value such as 3000000000 throws rather than wrapping in toInt().
     */
    private fun JsonObject.int(key: String): Int? = long(key)?.let {
        require(it in Int.MIN_VALUE..Int.MAX_VALUE) { "\"$key\" is out of range" }
        it.toInt()
    }

    private fun JsonObject.double(key: String): Double? = primitive(key)?.content?.let {
        it.toDoubleOrNull() ?: throw IllegalArgumentException("\"$key\" is not a number")
    }

    /**
     * A value such as 1 or "yes" throws rather than reading as false.
     */
    private fun JsonObject.boolean(key: String): Boolean? = primitive(key)?.let {
        it.booleanOrNull ?: throw IllegalArgumentException("\"$key\" is not a boolean")
    }

    /**
     * Decoded with [json], so unknown keys inside are ignored. A mismatched shape throws, and
     * decodeLine turns that into null.
     */
    private inline fun <reified T> JsonObject.nested(key: String): T? =
        value(key)?.let { json.decodeFromJsonElement<T>(it) }
}
