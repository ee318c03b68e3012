package droom.daro.internal.bid.provider

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import com.cynetia.rtbcore.provider.GeoSnapshot

object GeoSnapshotProvider {
    /**
     * The newest last known location of the enabled providers. Null when collection is off, the
     * app holds no location permission, or no location is known; no fix is asked for.
     */
    fun snapshot(context: Context, enabled: Boolean): GeoSnapshot? {
        if (!enabled) return null
        val permitted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .any { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
        if (!permitted) return null
        val locationManager = context.getSystemService(LocationManager::class.java) ?: return null
        val location = locationManager.getProviders(true)
            .mapNotNull { locationManager.getLastKnownLocation(it) }
            .maxByOrNull { it.time } ?: return null
        return GeoSnapshot(location.latitude, location.longitude, location.accuracy.toInt())
    }
}
