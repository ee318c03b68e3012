package droom.daro.ad.banner

/**
 * rtbPosition is the OpenRTB ad position (pos).
 */
enum class DaroBannerPosition(val rtbPosition: Int) {
    UNKNOWN(0),
}
