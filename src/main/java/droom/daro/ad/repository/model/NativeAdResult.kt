/*
 * The outcome of loadNativeAd: the parsed response with its chosen bid, or a single reasonless
 * Failure.
 */
package droom.daro.ad.repository.model

import droom.daro.ad.network.DaroRtbResponse
import droom.daro.ad.network.DaroRtbSelectedBid

sealed class NativeAdResult {
    data class Success(val response: DaroRtbResponse, val selectedBid: DaroRtbSelectedBid) : NativeAdResult()

    data object Failure : NativeAdResult()
}
