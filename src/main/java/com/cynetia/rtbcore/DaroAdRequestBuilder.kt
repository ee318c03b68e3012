/*
 * Turns one ad request input into the JSON body of an OpenRTB bid request. The factory returns a
 * builder lambda. Each build first serializes the native spec and fails early if it has no assets.
 * It then reads each provider once, assembles the single imp and the top-level object with obj,
 * string and int, and encodes the tree with JsonEncoder. Because obj drops null-valued entries,
 * every optional input or nullable snapshot field simply disappears from the JSON instead of being
 * written as null.
 */
package com.cynetia.rtbcore

import com.cynetia.rtbcore.json.JsonEncoder
import com.cynetia.rtbcore.json.JsonValue
import com.cynetia.rtbcore.provider.AdvertisingIdentitySnapshot
import com.cynetia.rtbcore.provider.AppInfoSnapshot
import com.cynetia.rtbcore.provider.ConnectionInfoSnapshot
import com.cynetia.rtbcore.provider.DeviceInfoSnapshot
import com.cynetia.rtbcore.provider.PrivacySnapshot
import com.cynetia.rtbcore.provider.RequestExtrasSnapshot
import com.cynetia.rtbcore.provider.ScreenInfoSnapshot
import com.cynetia.rtbcore.provider.SdkConfigSnapshot
import com.cynetia.rtbcore.provider.SnapshotProvider
import com.cynetia.rtbcore.provider.UserAgentSnapshot
import com.cynetia.rtbcore.request.DaroAdRequestBuildResult
import com.cynetia.rtbcore.request.DaroAdRequestInput
import com.cynetia.rtbcore.serialize.NativeRequestSerializer
import java.util.UUID

/**
 * Implemented by a lambda in makeDefaultDaroAdRequestBuilder; the result is either encoded request
 * text or a Failure with a reason.
 */
fun interface DaroAdRequestBuilder {
    fun build(input: DaroAdRequestInput): DaroAdRequestBuildResult
}

/**
 * Each call of the returned function yields a fresh random UUID string, used once per build as the
 * request's top-level id.
 */
fun makeUuidRequestIdProvider(): () -> String = { UUID.randomUUID().toString() }

/**
 * Writes one OpenRTB 2.6 request with a single imp. Snapshot fields that OpenRTB has no field for
 * go under the ext of their object. Geo is sent only when both the input's options and the
 * privacy snapshot allow location collection.
 */
fun makeDefaultDaroAdRequestBuilder(
    sdkConfigProvider: SnapshotProvider<SdkConfigSnapshot>,
    appInfoProvider: SnapshotProvider<AppInfoSnapshot>,
    deviceInfoProvider: SnapshotProvider<DeviceInfoSnapshot>,
    userAgentProvider: SnapshotProvider<UserAgentSnapshot>,
    advertisingIdentitySnapshotProvider: SnapshotProvider<AdvertisingIdentitySnapshot>,
    connectionInfoProvider: SnapshotProvider<ConnectionInfoSnapshot>,
    screenInfoProvider: SnapshotProvider<ScreenInfoSnapshot>,
    privacySignalsProvider: SnapshotProvider<PrivacySnapshot>,
    requestExtrasProvider: SnapshotProvider<RequestExtrasSnapshot>,
    requestIdProvider: () -> String,
) = DaroAdRequestBuilder { input ->
    val native = input.native?.let { spec ->
        val request = NativeRequestSerializer.serialize(spec)
            ?: return@DaroAdRequestBuilder DaroAdRequestBuildResult.Failure("The native request has no assets")
        // The native request goes in as an already-encoded JSON string, so JsonEncoder escapes its
        // quotes rather than nesting it as an object.
        obj("request" to string(request), "ver" to string(spec.version))
    }
    // Providers are read only after the native check, so an empty native request returns Failure
    // without touching any snapshot or the id supplier.
    val sdk = sdkConfigProvider.snapshot()
    val app = appInfoProvider.snapshot()
    val device = deviceInfoProvider.snapshot()
    val connection = connectionInfoProvider.snapshot()
    val screen = screenInfoProvider.snapshot()
    val privacy = privacySignalsProvider.snapshot()
    // privacy.geo can be non-null while a flag is off; for example, options on and privacy off
    // gives null here, and device.geo is then omitted.
    val geo = privacy.geo.takeIf { input.options.locationAutoCollectionEnabled && privacy.locationAutoCollectionEnabled }
    // The imp id is fixed at "1" because there is only one imp. Any video spec sets instl to 1,
    // rewarded or not, and rwdd is added only when rewarded is true. A size always adds a banner,
    // so an interstitial input carries both banner and video. pos is omitted when position is
    // null.
    val imp = obj(
        "id" to string("1"),
        "tagid" to string(input.adUnitId),
        "displaymanager" to string(sdk.sdkName),
        "displaymanagerver" to string(sdk.sdkVersion),
        "instl" to input.video?.let { int(1) },
        "banner" to input.size?.let { obj("w" to int(it.width), "h" to int(it.height), "pos" to input.position?.let(::int)) },
        "video" to input.video?.let { obj("w" to int(it.width), "h" to int(it.height), "plcmt" to int(it.placement.plcmt)) },
        "native" to native,
        "rwdd" to input.video?.takeIf { it.rewarded }?.let { int(1) },
    )
    // The source ext and the top-level ext copy OrderedJsonMap entries in their given order. test
    // appears only in test mode; otherwise it is left out, not written as 0.
    val request = obj(
        "id" to string(requestIdProvider()),
        "imp" to JsonValue.JsonArray(listOf(imp)),
        "app" to obj(
            "bundle" to string(app.bundle),
            "name" to string(app.name),
            "ver" to app.version?.let(::string),
            "ext" to obj("appkey" to string(sdk.appKey)),
        ),
        "device" to obj(
            "ua" to string(userAgentProvider.snapshot().userAgent),
            "make" to string(device.make),
            "model" to string(device.model),
            "os" to string(device.os),
            "osv" to string(device.osVersion),
            "devicetype" to int(device.deviceType),
            "language" to string(device.language),
            "carrier" to connection.temporaryMno?.let(::string),
            "connectiontype" to int(connection.connectionType),
            "w" to int(screen.screenWidthPx),
            "h" to int(screen.screenHeightPx),
            "ppi" to int(screen.screenDensity),
            "ifa" to advertisingIdentitySnapshotProvider.snapshot().ifa?.let(::string),
            "lmt" to int(if (privacy.limitAdTracking) 1 else 0),
            "geo" to geo?.let {
                // lat and lon use JsonDouble to keep their fractions. A fixed type of 1 is written
                // with every geo.
                obj("lat" to JsonValue.JsonDouble(it.latitude), "lon" to JsonValue.JsonDouble(it.longitude), "accuracy" to int(it.accuracy), "type" to int(1))
            },
            "ext" to obj(
                "deviceid" to device.deviceId?.let(::string),
                "dpix" to JsonValue.JsonDouble(screen.screenDpiX),
                "dpiy" to JsonValue.JsonDouble(screen.screenDpiY),
                "locationautocollection" to int(if (privacy.locationAutoCollectionEnabled) 1 else 0),
            ),
        ),
        "regs" to obj(
            "gdpr" to privacy.gdprApplies?.let { int(if (it) 1 else 0) },
            "us_privacy" to privacy.usPrivacy?.let(::string),
        ),
        "user" to obj("consent" to privacy.tcfConsent?.let(::string)),
        "source" to obj("ext" to JsonValue.JsonObject(sdk.omidJsonParam.entries)),
        "test" to int(1).takeIf { input.options.testMode },
        "ext" to JsonValue.JsonObject(requestExtrasProvider.snapshot().ext.entries),
    )
    // Past the native check there is no Failure branch; the encoded text is always returned as
    // Success.
    DaroAdRequestBuildResult.Success(JsonEncoder.encode(request))
}

/** Entries with a null value are left out. */
private fun obj(vararg entries: Pair<String, JsonValue?>) =
    JsonValue.JsonObject(entries.mapNotNull { (key, value) -> value?.let { key to it } })

/**
 * Wraps text as a JsonString; escaping happens later in JsonEncoder.
 */
private fun string(value: String) = JsonValue.JsonString(value)

/**
 * Widens to Long because JsonInt stores a Long.
 */
private fun int(value: Int) = JsonValue.JsonInt(value.toLong())
