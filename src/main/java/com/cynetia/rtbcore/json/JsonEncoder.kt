/*
 * Writes a JsonValue tree as compact JSON text by recursion. Objects and arrays join their encoded
 * children with commas, strings are quoted and escaped, and numbers use Kotlin's toString.
 */
package com.cynetia.rtbcore.json

/**
 * Writes compact JSON text, with object keys in the order given.
 */
object JsonEncoder {
    fun encode(value: JsonValue): String = when (value) {
        is JsonValue.JsonObject -> value.entries.joinToString(",", "{", "}") { (key, item) -> quote(key) + ":" + encode(item) }
        is JsonValue.JsonArray -> value.items.joinToString(",", "[", "]", transform = ::encode)
        is JsonValue.JsonString -> quote(value.value)
        is JsonValue.JsonInt -> value.value.toString()
        is JsonValue.JsonDouble -> value.value.toString()
    }

    private fun quote(text: String): String = buildString {
        append('"')
        for (char in text) {
            when {
                char == '"' || char == '\\' -> append('\\').append(char)
                char < ' ' -> append("\\u%04x".format(char.code))
                else -> append(char)
            }
        }
        append('"')
    }
}
