package com.cynetia.rtbcore.request

enum class DaroSizeUnit { PIXEL }

data class DaroAdSize(val width: Int, val height: Int, val unit: DaroSizeUnit)

data class DaroRequestOptions(val testMode: Boolean, val locationAutoCollectionEnabled: Boolean)

/**
 * plcmt is the OpenRTB 2.6 video placement: a rewarded video is an interstitial one marked with
 * rwdd.
 */
enum class DaroVideoPlacement(val plcmt: Int) { INTERSTITIAL(3), REWARDED(3) }

data class DaroVideoRequestSpec(
    val width: Int,
    val height: Int,
    val placement: DaroVideoPlacement,
    val rewarded: Boolean,
)

/**
 * One impression to ask for: a banner size, a native request, or a size with a video for
 * interstitial and rewarded ads.
 */
data class DaroAdRequestInput(
    val adUnitId: String,
    val options: DaroRequestOptions,
    val size: DaroAdSize? = null,
    val position: Int? = null,
    val native: DaroNativeRequestSpec? = null,
    val video: DaroVideoRequestSpec? = null,
) {
    companion object {
        fun banner(adUnitId: String, size: DaroAdSize, position: Int, options: DaroRequestOptions) =
            DaroAdRequestInput(adUnitId, options, size = size, position = position)

        fun native(adUnitId: String, request: DaroNativeRequestSpec, options: DaroRequestOptions) =
            DaroAdRequestInput(adUnitId, options, native = request)

        fun interstitial(adUnitId: String, size: DaroAdSize, video: DaroVideoRequestSpec, options: DaroRequestOptions) =
            DaroAdRequestInput(adUnitId, options, size = size, video = video)

        /** The same shape as interstitial; the video spec marks it rewarded. */
        fun rewarded(adUnitId: String, size: DaroAdSize, video: DaroVideoRequestSpec, options: DaroRequestOptions) =
            interstitial(adUnitId, size, video, options)
    }
}
