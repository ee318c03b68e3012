/*
 * Maps platform readings onto the request builder's snapshot types. The device type comes from the
 * screen's smallest width. The advertising identity comes from the looked-up id. The privacy
 * snapshot joins the tracking limit, stored consent signals, an optional geo and the location
 * flag.
 */
package droom.daro.ad.network

import android.content.Context
import com.cynetia.rtbcore.provider.AdvertisingIdentitySnapshot
import com.cynetia.rtbcore.provider.GeoSnapshot
import com.cynetia.rtbcore.provider.PrivacySnapshot
import droom.daro.ad.DaroPrivacySignals
import droom.daro.ad.util.DeviceInfoUtil

/**
 * The OpenRTB device type: 5 for a tablet (smallest width 600dp or more), else 4 for a phone.
 */
internal fun daroDeviceType(context: Context): Int =
    if (context.resources.configuration.smallestScreenWidthDp >= 600) 5 else 4

/**
 * A null id, which getAdvertisingInfo returns when its lookup fails, leaves device.ifa out.
 */
internal fun advertisingIdentitySnapshotForAdvertisingInfo(info: DeviceInfoUtil.AdvertisingInfo) =
    AdvertisingIdentitySnapshot(ifa = info.id)

/**
 * The location flag passes through unchanged; the builder still checks it against the request
 * options before sending geo.
 */
internal fun privacySnapshotForAdvertisingInfo(
    advertisingInfo: DeviceInfoUtil.AdvertisingInfo,
    privacySignals: DaroPrivacySignals,
    geoSnapshot: GeoSnapshot?,
    locationAutoCollectionEnabled: Boolean,
) = PrivacySnapshot(
    limitAdTracking = advertisingInfo.limitAdTracking,
    gdprApplies = privacySignals.gdprApplies,
    tcfConsent = privacySignals.tcfConsentString,
    usPrivacy = privacySignals.usPrivacyString,
    geo = geoSnapshot,
    locationAutoCollectionEnabled = locationAutoCollectionEnabled,
)
