package droom.daro.ad.network

data class DaroRtbBid(
    val id: String,
    val impId: String,
    val price: Double,
    val adMarkup: String?,
    val burl: String?,
)

data class DaroRtbResponse(val bids: List<DaroRtbBid>)

data class DaroRtbAdInfo(val bidPrice: Double)

/**
 * The bid that won the auction among the response's bids.
 */
data class DaroRtbSelectedBid(val bid: DaroRtbBid, val adInfo: DaroRtbAdInfo)
