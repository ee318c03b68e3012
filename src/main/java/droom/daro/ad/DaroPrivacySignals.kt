package droom.daro.ad

/**
 * The consent signals that a consent tool stored for the app; null where none is stored.
 */
data class DaroPrivacySignals(
    val gdprApplies: Boolean?,
    val tcfConsentString: String?,
    val usPrivacyString: String?,
)
