/*
 * Turns a DaroAdRequestInput into a bid request. It gathers device, app, screen, connection,
 * advertising-identity and privacy data from the Android context into snapshot providers, then
 * hands them to the default rtbcore request builder. The input comes from one of the per-format
 * helpers (banner, native, interstitial, rewarded), and each helper stamps the factory's testMode
 * and the SDK's current location-collection flag into its options. That input is then passed to
 * build, which re-reads device state on every call and keeps nothing between requests.
 */
package droom.daro.ad.network

import android.content.Context
import android.os.Build
import com.cynetia.rtbcore.json.JsonValue
import com.cynetia.rtbcore.json.OrderedJsonMap
import com.cynetia.rtbcore.makeDefaultDaroAdRequestBuilder
import com.cynetia.rtbcore.makeUuidRequestIdProvider
import com.cynetia.rtbcore.provider.ConnectionInfoSnapshot
import com.cynetia.rtbcore.provider.DeviceInfoSnapshot
import com.cynetia.rtbcore.provider.RequestExtrasSnapshot
import com.cynetia.rtbcore.provider.ScreenInfoSnapshot
import com.cynetia.rtbcore.provider.SdkConfigSnapshot
import com.cynetia.rtbcore.provider.UserAgentSnapshot
import com.cynetia.rtbcore.request.DaroAdRequestBuildResult
import com.cynetia.rtbcore.request.DaroAdRequestInput
import com.cynetia.rtbcore.request.DaroAdSize
import com.cynetia.rtbcore.request.DaroNativeAssetKind
import com.cynetia.rtbcore.request.DaroNativeAssetSpec
import com.cynetia.rtbcore.request.DaroNativeRequestSpec
import com.cynetia.rtbcore.request.DaroRequestOptions
import com.cynetia.rtbcore.request.DaroSizeUnit
import com.cynetia.rtbcore.request.DaroVideoPlacement
import com.cynetia.rtbcore.request.DaroVideoRequestSpec
import droom.daro.internal.bid.provider.AdvertisingIdentityProvider
import droom.daro.internal.bid.provider.AppInfoProvider
import droom.daro.internal.bid.provider.ConnectionInfoProvider
import droom.daro.internal.bid.provider.DeviceInfoProvider
import droom.daro.internal.bid.provider.GeoSnapshotProvider
import droom.daro.internal.bid.provider.PrivacySignalsProvider
import droom.daro.internal.bid.provider.RequestExtrasProvider
import droom.daro.internal.bid.provider.ScreenInfoProvider
import droom.daro.internal.bid.provider.SdkConfigProvider
import droom.daro.internal.bid.provider.UserAgentProvider
import droom.daro.ad.DaroPrivacySignals
import droom.daro.ad.DaroSdk
import droom.daro.ad.banner.DaroBannerPosition
import droom.daro.ad.util.DeviceInfoUtil

/**
 * appKey goes into every request's SDK config. testMode reaches requests only through the options
 * that the input helpers below create; build never reads it.
 */
internal class DaroRtbAdRequestFactory(
    private val appKey: String,
    private val testMode: Boolean = false,
) {
    /**
     * privacySignals defaults to DaroSdk.resolvedPrivacySignals, evaluated per call with the
     * passed context, so a caller can override consent for a single request. The result is
     * whatever the builder's build(input) returns. Nothing here catches exceptions, so a failure
     * in a provider or the package manager reaches the caller.
     */
    suspend fun build(
        context: Context,
        input: DaroAdRequestInput,
        privacySignals: DaroPrivacySignals = DaroSdk.resolvedPrivacySignals(context),
    ): DaroAdRequestBuildResult {
        // Every lookup below goes through the application context, so the providers that receive
        // it hold the application rather than a possibly short-lived Activity.
        val appContext = context.applicationContext
        // One advertising-info lookup feeds the device info, the advertising-identity snapshot and
        // the privacy snapshot, so all three describe the same result.
        val advertisingInfo = DeviceInfoUtil.getAdvertisingInfo(appContext)
        val device = DeviceInfoUtil.buildDeviceInfo(appContext, advertisingInfo)
        // Flags 0 asks only for the basic PackageInfo fields of the app's own package, which
        // AppInfoProvider then reads.
        val packageInfo = appContext.packageManager.getPackageInfo(appContext.packageName, 0)
        // Pixel sizes and DPI follow the configuration at call time; for example, width and height
        // swap after a rotation.
        val displayMetrics = appContext.resources.displayMetrics

        // The flag is read once here and used both to gate geo collection and to mark the privacy
        // snapshot. The input options carry their own, earlier read of the same flag.
        val locationAutoCollection = DaroSdk.locationAutoCollectionEnabled
        // geoSnapshot may be null; the privacy flag below treats null as location not collected.
        val geoSnapshot = GeoSnapshotProvider.snapshot(appContext, locationAutoCollection)
        // The version string appears twice, as sdkVersion and as omidpv, so both must change
        // together to agree. OrderedJsonMap keeps the OMID keys in the order listed.
        val sdkConfigProvider =
            SdkConfigProvider(
                SdkConfigSnapshot(
                    appKey = appKey,
                    sdkName = "DARO Bid SDK",
                    sdkVersion = "0.5.0",
                    omidJsonParam =
                        OrderedJsonMap(
                            listOf(
                                "omidpn" to JsonValue.JsonString("delightroom"),
                                "omidpv" to JsonValue.JsonString("0.5.0"),
                            ),
                        ),
                ),
            )
        val appInfoProvider = AppInfoProvider(appContext, packageInfo)
        // The OS version comes from Build.VERSION.RELEASE rather than from the device info, and
        // daroDeviceType derives the device type from the application context.
        val deviceInfoProvider =
            DeviceInfoProvider(
                DeviceInfoSnapshot(
                    os = device.os,
                    osVersion = Build.VERSION.RELEASE,
                    make = device.make,
                    model = device.model,
                    deviceType = daroDeviceType(appContext),
                    language = device.language,
                    deviceId = device.deviceId,
                ),
            )
        val userAgentProvider = UserAgentProvider(UserAgentSnapshot(device.userAgent))
        val advertisingIdentitySnapshotProvider =
            AdvertisingIdentityProvider(advertisingIdentitySnapshotForAdvertisingInfo(advertisingInfo))
        // A blank carrier, empty or whitespace only, is passed as null rather than as an empty
        // string.
        val connectionInfoProvider =
            ConnectionInfoProvider(
                ConnectionInfoSnapshot(
                    connectionType = device.connectiontype,
                    temporaryMno = device.carrier.takeIf { it.isNotBlank() },
                ),
            )
        // xdpi and ydpi are Floats widened to Double, while densityDpi is the Int density bucket,
        // not the physical DPI.
        val screenInfoProvider =
            ScreenInfoProvider(
                ScreenInfoSnapshot(
                    screenWidthPx = displayMetrics.widthPixels,
                    screenHeightPx = displayMetrics.heightPixels,
                    screenDpiX = displayMetrics.xdpi.toDouble(),
                    screenDpiY = displayMetrics.ydpi.toDouble(),
                    screenDensity = displayMetrics.densityDpi,
                ),
            )
        // This flag is true only when collection is on and a snapshot was actually obtained. On
        // with a null geo gives false, and off gives false whatever the geo.
        val privacySignalsProvider =
            PrivacySignalsProvider(
                privacySnapshotForAdvertisingInfo(
                    advertisingInfo = advertisingInfo,
                    privacySignals = privacySignals,
                    geoSnapshot = geoSnapshot,
                    locationAutoCollectionEnabled = locationAutoCollection && geoSnapshot != null,
                ),
            )
        // Extras from this factory are always an empty map.
        val requestExtrasProvider = RequestExtrasProvider(RequestExtrasSnapshot(OrderedJsonMap()))

        // A new UUID request-id provider is created on each build call and handed to the builder
        // with the other providers.
        return makeDefaultDaroAdRequestBuilder(
            sdkConfigProvider = sdkConfigProvider,
            appInfoProvider = appInfoProvider,
            deviceInfoProvider = deviceInfoProvider,
            userAgentProvider = userAgentProvider,
            advertisingIdentitySnapshotProvider = advertisingIdentitySnapshotProvider,
            connectionInfoProvider = connectionInfoProvider,
            screenInfoProvider = screenInfoProvider,
            privacySignalsProvider = privacySignalsProvider,
            requestExtrasProvider = requestExtrasProvider,
            requestIdProvider = makeUuidRequestIdProvider(),
        ).build(input)
    }

    /**
     * Width and height are taken as pixels, not dp. position defaults to UNKNOWN and is mapped
     * through rtbPosition.
     */
    fun bannerInput(
        adUnitId: String,
        width: Int,
        height: Int,
        position: DaroBannerPosition = DaroBannerPosition.UNKNOWN,
    ): DaroAdRequestInput =
        DaroAdRequestInput.banner(
            adUnitId = adUnitId,
            size = DaroAdSize(width, height, DaroSizeUnit.PIXEL),
            position = position.rtbPosition,
            options =
                DaroRequestOptions(
                    testMode = testMode,
                    locationAutoCollectionEnabled = DaroSdk.locationAutoCollectionEnabled,
                ),
        )

    /**
     * Builds a native 1.2 request with nine assets in a fixed order (ids 1, 2, 3, 4, 12, 13, 6,
     * 14, 5). Only ids 1, 2 and 4 pass required = true; the rest use the spec's default. The large
     * image asks for at least 600 by 315 with a 191:100 ratio, and 600 / 315 ≈ 1.905 lies close to
     * 1.91. The video asset allows 5 to 30 seconds.
     */
    fun nativeInput(adUnitId: String): DaroAdRequestInput =
        DaroAdRequestInput.native(
            adUnitId = adUnitId,
            request =
                DaroNativeRequestSpec(
                    version = "1.2",
                    context = 1,
                    plcmttype = 1,
                    assets =
                        listOf(
                            DaroNativeAssetSpec(
                                assetId = 1,
                                required = true,
                                kind = DaroNativeAssetKind.TITLE,
                                params = mapOf("len" to JsonValue.JsonInt(90)),
                            ),
                            DaroNativeAssetSpec(
                                assetId = 2,
                                required = true,
                                kind = DaroNativeAssetKind.IMG,
                                params = mapOf("type" to JsonValue.JsonInt(3), "wmin" to JsonValue.JsonInt(600), "hmin" to JsonValue.JsonInt(315), "wratio" to JsonValue.JsonInt(191), "hratio" to JsonValue.JsonInt(100)),
                            ),
                            DaroNativeAssetSpec(
                                assetId = 3,
                                kind = DaroNativeAssetKind.IMG,
                                params = mapOf("type" to JsonValue.JsonInt(1), "wmin" to JsonValue.JsonInt(50), "hmin" to JsonValue.JsonInt(50)),
                            ),
                            DaroNativeAssetSpec(
                                assetId = 4,
                                required = true,
                                kind = DaroNativeAssetKind.DATA,
                                params = mapOf("type" to JsonValue.JsonInt(2), "len" to JsonValue.JsonInt(140)),
                            ),
                            DaroNativeAssetSpec(
                                assetId = 12,
                                kind = DaroNativeAssetKind.DATA,
                                params = mapOf("type" to JsonValue.JsonInt(12), "len" to JsonValue.JsonInt(25)),
                            ),
                            DaroNativeAssetSpec(
                                assetId = 13,
                                kind = DaroNativeAssetKind.DATA,
                                params = mapOf("type" to JsonValue.JsonInt(3), "len" to JsonValue.JsonInt(140)),
                            ),
                            DaroNativeAssetSpec(
                                assetId = 6,
                                kind = DaroNativeAssetKind.DATA,
                                params = mapOf("type" to JsonValue.JsonInt(6), "len" to JsonValue.JsonInt(140)),
                            ),
                            DaroNativeAssetSpec(
                                assetId = 14,
                                kind = DaroNativeAssetKind.DATA,
                                params = mapOf("type" to JsonValue.JsonInt(1), "len" to JsonValue.JsonInt(140)),
                            ),
                            DaroNativeAssetSpec(
                                assetId = 5,
                                kind = DaroNativeAssetKind.VIDEO,
                                params =
                                    mapOf(
                                        "minduration" to JsonValue.JsonInt(5),
                                        "maxduration" to JsonValue.JsonInt(30),
                                        "protocols" to
                                            JsonValue.JsonArray(
                                                listOf(
                                                    JsonValue.JsonInt(1),
                                                    JsonValue.JsonInt(2),
                                                    JsonValue.JsonInt(3),
                                                ),
                                            ),
                                    ),
                            ),
                        ),
                ),
            options =
                DaroRequestOptions(
                    testMode = testMode,
                    locationAutoCollectionEnabled = DaroSdk.locationAutoCollectionEnabled,
                ),
        )

    /**
     * Width and height fill both the display size and the video spec, so the two always match;
     * rewarded is false.
     */
    fun interstitialInput(
        adUnitId: String,
        width: Int,
        height: Int,
    ): DaroAdRequestInput =
        DaroAdRequestInput.interstitial(
            adUnitId = adUnitId,
            size = DaroAdSize(width, height, DaroSizeUnit.PIXEL),
            video =
                DaroVideoRequestSpec(
                    width = width,
                    height = height,
                    placement = DaroVideoPlacement.INTERSTITIAL,
                    rewarded = false,
                ),
            options =
                DaroRequestOptions(
                    testMode = testMode,
                    locationAutoCollectionEnabled = DaroSdk.locationAutoCollectionEnabled,
                ),
        )

    /**
     * Same as interstitialInput, except the placement is REWARDED and rewarded is true.
     */
    fun rewardedInput(
        adUnitId: String,
        width: Int,
        height: Int,
    ): DaroAdRequestInput =
        DaroAdRequestInput.rewarded(
            adUnitId = adUnitId,
            size = DaroAdSize(width, height, DaroSizeUnit.PIXEL),
            video =
                DaroVideoRequestSpec(
                    width = width,
                    height = height,
                    placement = DaroVideoPlacement.REWARDED,
                    rewarded = true,
                ),
            options =
                DaroRequestOptions(
                    testMode = testMode,
                    locationAutoCollectionEnabled = DaroSdk.locationAutoCollectionEnabled,
                ),
        )
}
