// Stand-in for the native rendering module that the SDK builds on, which can't be had here. It
// reads a native response the way the SDK expects of the module; the real module is not rebuilt.
package org.prebid.mobile.daro

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object DaroPrebidRendering {
    internal var context: Context? = null

    fun initialize(context: Context) {
        this.context = context
    }

    /**
     * Reads the assets by the types that they declare; assets without one are skipped. Null where
     * the markup has no native object.
     */
    fun createNativeAd(markup: String, bidPrice: String): DaroPrebidNativeAd? {
        val native = JSONObject(markup.replace("\${AUCTION_PRICE}", bidPrice)).optJSONObject("native") ?: return null
        val assets = native.optJSONArray("assets") ?: JSONArray()
        val images = mutableMapOf<Int, String>()
        val data = mutableMapOf<Int, String>()
        var title: String? = null
        var media: DaroPrebidNativeMedia? = null
        for (index in 0 until assets.length()) {
            val asset = assets.getJSONObject(index)
            asset.optJSONObject("title")?.let { title = it.optString("text") }
            asset.optJSONObject("img")?.let { images[it.optInt("type")] = it.optString("url") }
            asset.optJSONObject("data")?.let { data[it.optInt("type")] = it.optString("value") }
            asset.optJSONObject("video")?.let { media = DaroPrebidNativeMedia(it.optString("vasttag")) }
        }
        val link = native.optJSONObject("link")
        val eventTrackers = native.optJSONArray("eventtrackers") ?: JSONArray()
        val impressionTrackers = strings(native.optJSONArray("imptrackers")) +
            (0 until eventTrackers.length()).map { eventTrackers.getJSONObject(it) }
                .filter { it.optInt("event") == 1 && it.optInt("method") == 1 }
                .map { it.getString("url") }
        return DaroPrebidNativeAd(
            title = title,
            description = data[2],
            callToAction = data[12],
            sponsoredBy = data[1],
            iconUrl = images[1],
            imageUrl = images[3],
            media = media,
            clickUrl = link?.optString("url"),
            clickTrackers = strings(link?.optJSONArray("clicktrackers")),
            impressionTrackers = impressionTrackers,
        )
    }

    private fun strings(array: JSONArray?): List<String> = (0 until (array?.length() ?: 0)).map { array!!.getString(it) }
}
