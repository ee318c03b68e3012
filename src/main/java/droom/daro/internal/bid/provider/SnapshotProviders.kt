/*
 * Wraps snapshots gathered beforehand as SnapshotProvider instances, so a build reads stored
 * values instead of querying the platform. Each named subclass only fixes the type parameter for
 * one snapshot kind and adds no behavior. Every snapshot call returns the instance given at
 * construction.
 */
package droom.daro.internal.bid.provider

import com.cynetia.rtbcore.provider.AdvertisingIdentitySnapshot
import com.cynetia.rtbcore.provider.ConnectionInfoSnapshot
import com.cynetia.rtbcore.provider.DeviceInfoSnapshot
import com.cynetia.rtbcore.provider.PrivacySnapshot
import com.cynetia.rtbcore.provider.RequestExtrasSnapshot
import com.cynetia.rtbcore.provider.ScreenInfoSnapshot
import com.cynetia.rtbcore.provider.SdkConfigSnapshot
import com.cynetia.rtbcore.provider.SnapshotProvider
import com.cynetia.rtbcore.provider.UserAgentSnapshot

/**
 * Hands the request builder a snapshot taken before the build.
 */
open class FixedSnapshotProvider<T>(private val snapshot: T) : SnapshotProvider<T> {
    /**
     * Repeated builds with one provider see the same object, so refreshing values means
     * constructing a new provider.
     */
    override fun snapshot(): T = snapshot
}

class SdkConfigProvider(snapshot: SdkConfigSnapshot) : FixedSnapshotProvider<SdkConfigSnapshot>(snapshot)

class DeviceInfoProvider(snapshot: DeviceInfoSnapshot) : FixedSnapshotProvider<DeviceInfoSnapshot>(snapshot)

class UserAgentProvider(snapshot: UserAgentSnapshot) : FixedSnapshotProvider<UserAgentSnapshot>(snapshot)

class AdvertisingIdentityProvider(snapshot: AdvertisingIdentitySnapshot) : FixedSnapshotProvider<AdvertisingIdentitySnapshot>(snapshot)

class ConnectionInfoProvider(snapshot: ConnectionInfoSnapshot) : FixedSnapshotProvider<ConnectionInfoSnapshot>(snapshot)

class ScreenInfoProvider(snapshot: ScreenInfoSnapshot) : FixedSnapshotProvider<ScreenInfoSnapshot>(snapshot)

class PrivacySignalsProvider(snapshot: PrivacySnapshot) : FixedSnapshotProvider<PrivacySnapshot>(snapshot)

class RequestExtrasProvider(snapshot: RequestExtrasSnapshot) : FixedSnapshotProvider<RequestExtrasSnapshot>(snapshot)
