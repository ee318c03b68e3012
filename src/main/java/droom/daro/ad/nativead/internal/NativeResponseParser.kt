/*
 * Pulls a native ad's display fields out of its response JSON. Every field goes through asset,
 * which scans the assets array for the first entry with the wanted id, then reads the title text,
 * data value or image url inside it. Only the headline is required; it throws when missing, while
 * every other field returns null.
 */
package droom.daro.ad.nativead.internal

import droom.daro.ad.nativead.DaroNativeImage
import org.json.JSONObject

/**
 * Reads a native response's assets by the ids that DaroRtbAdRequestFactory.nativeInput asks for.
 * Blank values count as missing.
 */
internal object NativeResponseParser {
    fun extractHeadline(markup: JSONObject): String =
        asset(markup, 1)?.optJSONObject("title")?.optString("text")?.takeIf { it.isNotBlank() }
            ?: throw IllegalArgumentException("The native response has no title")

    fun extractBody(markup: JSONObject): String? = dataValue(markup, 4)

    fun extractCtaText(markup: JSONObject): String? = dataValue(markup, 12)

    fun extractAdvertiser(markup: JSONObject): String? = dataValue(markup, 14)

    /**
     * A value that is not numeric, such as "4.5 stars", gives null rather than throwing.
     */
    fun extractRating(markup: JSONObject): Double? = dataValue(markup, 13)?.toDoubleOrNull()

    fun extractPrice(markup: JSONObject): String? = dataValue(markup, 6)

    /**
     * The store is read from the response's own ext, not from an asset.
     */
    fun extractStore(markup: JSONObject): String? =
        markup.optJSONObject("ext")?.optString("store")?.takeIf { it.isNotBlank() }

    fun extractIconImage(markup: JSONObject): DaroNativeImage? = image(markup, 3)

    fun extractMainImage(markup: JSONObject): DaroNativeImage? = image(markup, 2)

    private fun asset(markup: JSONObject, id: Int): JSONObject? {
        val assets = markup.optJSONArray("assets") ?: return null
        // On duplicate ids the first match wins. An entry without an id reads as 0 through optInt,
        // so it never matches the ids asked for here.
        return (0 until assets.length()).map { assets.getJSONObject(it) }.firstOrNull { it.optInt("id") == id }
    }

    private fun dataValue(markup: JSONObject, id: Int): String? =
        asset(markup, id)?.optJSONObject("data")?.optString("value")?.takeIf { it.isNotBlank() }

    private fun image(markup: JSONObject, id: Int): DaroNativeImage? =
        asset(markup, id)?.optJSONObject("img")?.optString("url")?.takeIf { it.isNotBlank() }?.let(::DaroNativeImage)
}
