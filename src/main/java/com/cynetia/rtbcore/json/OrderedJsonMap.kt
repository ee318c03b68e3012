package com.cynetia.rtbcore.json

/**
 * Entries are written in the order given.
 */
data class OrderedJsonMap(val entries: List<Pair<String, JsonValue>> = emptyList())
