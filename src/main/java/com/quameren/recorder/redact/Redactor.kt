package com.quameren.recorder.redact

import java.security.MessageDigest
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Best-effort redaction:
 *  - `secure == true` keys: drop `text`/`valueAfter`.
 *  - `secure == true` AX nodes: drop `value`.
 *  - known-sensitive HTTP headers: replace with a deterministic correlation token.
 *
 * Events and headers themselves are kept; only their sensitive values are
 * removed or replaced.
 */
class Redactor {
    /**
     * Counters use ++ on a volatile field, which is not atomic under concurrent calls.
     */
    @Volatile var secureKeysDropped: Int = 0
        private set
    @Volatile var secureValuesDropped: Int = 0
        private set

    /** Returns the (possibly redacted) event. */
    fun redactEvent(event: JsonObject): JsonObject {
        var out = event
        // A key event counts only when "secure" is the string or boolean true; a missing or
        // non-boolean flag leaves it untouched.
        if ((out["type"] as? JsonPrimitive)?.contentOrNull == "key" &&
            flag(out, "secure") == true &&
            ("text" in out || "valueAfter" in out)
        ) {
            secureKeysDropped++
            out = JsonObject(out - "text" - "valueAfter")
        }
        val ax = out["ax"] as? JsonObject
        // Only a nested "ax" object is checked, and the counter rises just when a value is
        // actually removed.
        if (ax != null && flag(ax, "secure") == true && "value" in ax) {
            secureValuesDropped++
            out = JsonObject(out + ("ax" to JsonObject(ax - "value")))
        }
        return out
    }

    fun redactHeaders(headers: Map<String, String>): Map<String, String> =
        headers.mapValues { (name, value) ->
            if (isSensitiveHeader(name)) correlationToken(value) else value
        }

    fun isSensitiveHeader(name: String): Boolean {
        val n = name.lowercase()
        // Matching is case-insensitive, and any header starting with "x-auth-" counts as sensitive
        // besides the fixed set.
        return n in SENSITIVE_HEADERS || n.startsWith("x-auth-")
    }

    private fun flag(obj: JsonObject, key: String): Boolean? =
        when ((obj[key] as? JsonPrimitive)?.contentOrNull) {
            "true" -> true
            "false" -> false
            else -> null
        }

    companion object {
        private val SENSITIVE_HEADERS =
            setOf("authorization", "cookie", "set-cookie", "x-api-key", "proxy-authorization")

        /** Deterministic correlation token: stable across requests, not reversible. */
        fun correlationToken(value: String): String {
            val bytes = MessageDigest.getInstance("SHA-256")
                .digest(value.toByteArray(Charsets.UTF_8))
            // Only the first 4 digest bytes are kept, giving 8 hex chars, so equal values still
            // map to the same token across requests.
            val hex = bytes.take(4).joinToString("") { "%02x".format(it) }
            return "<redacted:$hex>"
        }
    }
}
