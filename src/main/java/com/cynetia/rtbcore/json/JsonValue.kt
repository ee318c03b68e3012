/*
 * A sealed JSON tree walked by JsonEncoder. It has no null or boolean case, so callers write flags
 * as 0 or 1.
 */
package com.cynetia.rtbcore.json

sealed class JsonValue {
    data class JsonObject(val entries: List<Pair<String, JsonValue>>) : JsonValue()

    data class JsonArray(val items: List<JsonValue>) : JsonValue()

    data class JsonString(val value: String) : JsonValue()

    data class JsonInt(val value: Long) : JsonValue()

    data class JsonDouble(val value: Double) : JsonValue()
}
