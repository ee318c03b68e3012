/*
 * Reads device facts from the platform for the bid request. getAdvertisingInfo finds the
 * advertising id and tracking limit by reflection. buildDeviceInfo reads the build make and model,
 * locale language, the http.agent property, the active network's transport and the operator name.
 * Get the advertising info first, since buildDeviceInfo copies its id into deviceId.
 */
package droom.daro.ad.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.telephony.TelephonyManager
import java.util.Locale

object DeviceInfoUtil {
    data class AdvertisingInfo(val id: String?, val limitAdTracking: Boolean)

    data class DeviceInfo(
        val os: String,
        val make: String,
        val model: String,
        val language: String,
        val deviceId: String?,
        val userAgent: String,
        val connectiontype: Int,
        val carrier: String,
    )

    /**
     * Google Play services' AdvertisingIdClient is looked up by name, because the app brings that
     * package. Where it is absent or fails there is no id. It must not run on the main thread.
     */
    fun getAdvertisingInfo(context: Context): AdvertisingInfo = runCatching {
        /**
         * A missing class or method, an invocation error, or a null result that !! rejects all
         * land in runCatching and yield the default.
         */
        val info = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient")
            .getMethod("getAdvertisingIdInfo", Context::class.java)
            .invoke(null, context)!!
        AdvertisingInfo(
            id = info.javaClass.getMethod("getId").invoke(info) as String?,
            limitAdTracking = info.javaClass.getMethod("isLimitAdTrackingEnabled").invoke(info) as Boolean,
        )
    }.getOrDefault(AdvertisingInfo(id = null, limitAdTracking = false))

    /**
     * connectiontype is the OpenRTB connection type: 1 ethernet, 2 wifi, 3 cellular, 0 unknown.
     */
    fun buildDeviceInfo(context: Context, advertisingInfo: AdvertisingInfo): DeviceInfo {
        val connectivityManager = context.getSystemService(ConnectivityManager::class.java)
        // A null manager or no active network gives null capabilities, and so type 0.
        val capabilities = connectivityManager?.getNetworkCapabilities(connectivityManager.activeNetwork)
        // The order decides networks with several transports: ethernet beats wifi, which beats
        // cellular, so wifi plus cellular gives 2.
        val connectionType = when {
            capabilities == null -> 0
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 1
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 2
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 3
            else -> 0
        }
        return DeviceInfo(
            os = "android",
            make = Build.MANUFACTURER,
            model = Build.MODEL,
            language = Locale.getDefault().language,
            deviceId = advertisingInfo.id,
            userAgent = System.getProperty("http.agent").orEmpty(),
            connectiontype = connectionType,
            carrier = context.getSystemService(TelephonyManager::class.java)?.networkOperatorName.orEmpty(),
        )
    }
}
