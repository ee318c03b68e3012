/*
 * Turns a DaroNativeRequestSpec into a JSON tree and then into an encoded string. buildJson
 * assembles the native object and hands each asset to assetJson, which picks the title, img, data
 * or video builder by asset kind. Those builders read typed values from the asset's params map
 * through the private extension helpers, and fill in defaults where a value is missing or has the
 * wrong type. serialize wraps the result under a "native" key and passes it to JsonEncoder.
 */
package com.cynetia.rtbcore.serialize

import com.cynetia.rtbcore.json.JsonEncoder
import com.cynetia.rtbcore.json.JsonValue
import com.cynetia.rtbcore.request.DaroNativeAssetKind
import com.cynetia.rtbcore.request.DaroNativeAssetSpec
import com.cynetia.rtbcore.request.DaroNativeRequestSpec

object NativeRequestSerializer {

    fun buildJson(spec: DaroNativeRequestSpec): JsonValue? {
        // An empty asset list yields no payload, and serialize passes this null on instead of
        // encoding a request with no assets.
        if (spec.assets.isEmpty()) return null

        return JsonValue.JsonObject(
            buildList {
                add("ver" to JsonValue.JsonString(spec.version))
                // A missing context or plcmttype falls back to 1, so both keys are always written.
                add("context" to JsonValue.JsonInt((spec.context ?: 1).toLong()))
                add("plcmttype" to JsonValue.JsonInt((spec.plcmttype ?: 1).toLong()))
                add("assets" to JsonValue.JsonArray(spec.assets.map(::assetJson)))
                // The same fixed tracker list is attached to every request, whatever the spec
                // holds.
                add("eventtrackers" to JsonValue.JsonArray(defaultEventTrackers()))
            },
        )
    }

    fun serialize(spec: DaroNativeRequestSpec): String? {
        val nativePayload = buildJson(spec) ?: return null

        // buildJson's object becomes the only entry of the outer object.
        val requestPayload = JsonValue.JsonObject(listOf("native" to nativePayload))
        return JsonEncoder.encode(requestPayload)
    }

    private fun assetJson(asset: DaroNativeAssetSpec): JsonValue = JsonValue.JsonObject(
        buildList {
            add("id" to JsonValue.JsonInt(asset.assetId.toLong()))
            add("required" to JsonValue.JsonInt(if (asset.required) 1L else 0L))
            // The asset kind decides which single nested object is added, under its own key, after
            // id and required.
            when (asset.kind) {
                DaroNativeAssetKind.TITLE -> add("title" to titleObject(asset.params))
                DaroNativeAssetKind.IMG -> add("img" to imgObject(asset.params))
                DaroNativeAssetKind.DATA -> add("data" to dataObject(asset.params))
                DaroNativeAssetKind.VIDEO -> add("video" to videoObject(asset.params))
            }
        },
    )

    private fun titleObject(params: Map<String, JsonValue>): JsonValue {
        // A len that is absent or not a JsonInt gives 90.
        val len = params.intParam("len") ?: 90
        return JsonValue.JsonObject(listOf("len" to JsonValue.JsonInt(len.toLong())))
    }

    private fun imgObject(params: Map<String, JsonValue>): JsonValue = JsonValue.JsonObject(
        buildList {
            // type defaults to 3, and each size or ratio key below is written only when its param
            // is a JsonInt, so a value given as a string is dropped.
            add("type" to JsonValue.JsonInt((params.intParam("type") ?: 3).toLong()))
            params.intParam("w")?.let { add("w" to JsonValue.JsonInt(it.toLong())) }
            params.intParam("h")?.let { add("h" to JsonValue.JsonInt(it.toLong())) }
            params.intParam("wmin")?.let { add("wmin" to JsonValue.JsonInt(it.toLong())) }
            params.intParam("hmin")?.let { add("hmin" to JsonValue.JsonInt(it.toLong())) }
            params.intParam("wratio")?.let { add("wratio" to JsonValue.JsonInt(it.toLong())) }
            params.intParam("hratio")?.let { add("hratio" to JsonValue.JsonInt(it.toLong())) }
        },
    )

    private fun videoObject(params: Map<String, JsonValue>): JsonValue = JsonValue.JsonObject(
        buildList {
            // mimes is left out when it is absent or when any element is not a string, because
            // stringArrayParam then returns null.
            params.stringArrayParam("mimes")?.let { mimes ->
                add("mimes" to JsonValue.JsonArray(mimes.map(JsonValue::JsonString)))
            }
            // Each duration falls back on its own: params holding only maxduration 60 give
            // minduration 5 and maxduration 60.
            add("minduration" to JsonValue.JsonInt((params.intParam("minduration") ?: 5).toLong()))
            add("maxduration" to JsonValue.JsonInt((params.intParam("maxduration") ?: 30).toLong()))
            add(
                "protocols" to JsonValue.JsonArray((params.intArrayParam("protocols")
                    ?: listOf(1, 2, 3))
                    .map { JsonValue.JsonInt(it.toLong()) }),
            )
        },
    )

    private fun dataObject(params: Map<String, JsonValue>): JsonValue = JsonValue.JsonObject(
        buildList {
            // type defaults to 2, and len is written only when it is supplied as a JsonInt.
            add("type" to JsonValue.JsonInt((params.intParam("type") ?: 2).toLong()))
            params.intParam("len")?.let { add("len" to JsonValue.JsonInt(it.toLong())) }
        },
    )

    /**
     * Yields five trackers: events 1 to 4 with methods [1], then event 555 with methods [2].
     */
    private fun defaultEventTrackers(): List<JsonValue> =
        listOf(1, 2, 3, 4).map { trackerId ->
            JsonValue.JsonObject(
                listOf(
                    "event" to JsonValue.JsonInt(trackerId.toLong()),
                    "methods" to JsonValue.JsonArray(listOf(JsonValue.JsonInt(1L))),
                ),
            )
        } + JsonValue.JsonObject(
            listOf(
                "event" to JsonValue.JsonInt(555L),
                "methods" to JsonValue.JsonArray(listOf(JsonValue.JsonInt(2L))),
            ),
        )

    /**
     * Only a JsonInt counts; its Long value is narrowed with toInt, and a missing key or any other
     * type gives null.
     */
    private fun Map<String, JsonValue>.intParam(key: String): Int? = (this[key] as? JsonValue.JsonInt)?.value?.toInt()

    private fun Map<String, JsonValue>.intArrayParam(key: String): List<Int>? {
        val array = this[key] as? JsonValue.JsonArray ?: return null
        return buildList {
            for (value in array.items) {
                // Because buildList is inline, this return leaves intArrayParam itself, so [1,
                // "2"] yields null rather than [1].
                val number = value as? JsonValue.JsonInt ?: return null
                add(number.value.toInt())
            }
        }
    }

    private fun Map<String, JsonValue>.stringArrayParam(key: String): List<String>? {
        val array = this[key] as? JsonValue.JsonArray ?: return null
        return buildList {
            for (value in array.items) {
                // The same all-or-nothing rule as intArrayParam applies: one non-string element
                // makes the whole result null.
                val text = value as? JsonValue.JsonString ?: return null
                add(text.value)
            }
        }
    }
}
