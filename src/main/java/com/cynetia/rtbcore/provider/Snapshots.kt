/*
 * Plain data snapshots that the request builder reads through SnapshotProvider, one type per
 * source: SDK config, app, device, user agent, advertising id, connection, screen, privacy with
 * optional geo, and request extras. Every nullable field here is one the builder omits from the
 * JSON when it is null.
 */
package com.cynetia.rtbcore.provider

import com.cynetia.rtbcore.json.OrderedJsonMap

/**
 * The request builder reads every snapshot through this type, once per request.
 */
fun interface SnapshotProvider<T> {
    fun snapshot(): T
}

data class SdkConfigSnapshot(
    val appKey: String,
    val sdkName: String,
    val sdkVersion: String,
    val omidJsonParam: OrderedJsonMap,
)

data class AppInfoSnapshot(val bundle: String, val name: String, val version: String?)

data class DeviceInfoSnapshot(
    val os: String,
    val osVersion: String,
    val make: String,
    val model: String,
    val deviceType: Int,
    val language: String,
    val deviceId: String?,
)

data class UserAgentSnapshot(val userAgent: String)

data class AdvertisingIdentitySnapshot(val ifa: String?)

/**
 * temporaryMno becomes device.carrier only when non-null.
 */
data class ConnectionInfoSnapshot(val connectionType: Int, val temporaryMno: String?)

data class ScreenInfoSnapshot(
    val screenWidthPx: Int,
    val screenHeightPx: Int,
    val screenDpiX: Double,
    val screenDpiY: Double,
    val screenDensity: Int,
)

/**
 * accuracy is an int; GeoSnapshotProvider truncates the platform's float accuracy into it.
 */
data class GeoSnapshot(val latitude: Double, val longitude: Double, val accuracy: Int)

data class PrivacySnapshot(
    val limitAdTracking: Boolean,
    val gdprApplies: Boolean?,
    val tcfConsent: String?,
    val usPrivacy: String?,
    val geo: GeoSnapshot?,
    val locationAutoCollectionEnabled: Boolean,
)

data class RequestExtrasSnapshot(val ext: OrderedJsonMap)
