/*
 * Robolectric tests of DaroRtbAdRequestFactory, which turns a DaroAdRequestInput for a native,
 * banner, interstitial or rewarded unit into OpenRTB request JSON. build runs the suspending
 * factory.build under runBlocking, and request casts the result to Success and parses its json, so
 * an unexpected Failure fails with a cast error. The tests check the imp shape for each format,
 * the app, device, privacy and source fields, and when a geo object is added. Location collection
 * is a global DaroSdk flag, reset after every test.
 */
package droom.daro.ad.network

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.preference.PreferenceManager
import com.cynetia.rtbcore.request.DaroAdRequestBuildResult
import com.cynetia.rtbcore.request.DaroAdRequestInput
import com.cynetia.rtbcore.serialize.NativeRequestSerializer
import droom.daro.ad.DaroSdk
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DaroRtbAdRequestFactoryTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun build(factory: DaroRtbAdRequestFactory, input: DaroAdRequestInput) =
        runBlocking { factory.build(context, input) }

    private fun request(factory: DaroRtbAdRequestFactory, input: DaroAdRequestInput) =
        JSONObject((build(factory, input) as DaroAdRequestBuildResult.Success).json)

    @After
    fun turnLocationOff() {
        // The flag lives on the DaroSdk object and outlives a test, so it is reset here for the
        // tests that follow.
        DaroSdk.locationAutoCollectionEnabled = false
    }

    @Test
    fun nativeRequestCarriesTheSerializedAssetsAndTheSnapshots() {
        // Writes the IAB consent keys to default shared preferences. commit is synchronous, so
        // they are stored before the factory runs, and they reappear as regs.gdpr, regs.us_privacy
        // and user.consent.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putInt("IABTCF_gdprApplies", 1).putString("IABTCF_TCString", "tcf-1").putString("IABUSPrivacy_String", "1YNN").commit()
        // testMode = true is what puts "test": 1 in the request; the factory in the next test
        // omits it and the key is absent.
        val factory = DaroRtbAdRequestFactory("key-1", testMode = true)
        val input = factory.nativeInput("unit-1")
        val request = request(factory, input)

        val imp = request.getJSONArray("imp").getJSONObject(0)
        assertEquals("unit-1", imp.getString("tagid"))
        assertEquals("DARO Bid SDK", imp.getString("displaymanager"))
        // The native request is carried as a serialized string, equal to the serializer's output
        // for the same input, next to version "1.2".
        assertEquals(NativeRequestSerializer.serialize(input.native!!), imp.getJSONObject("native").getString("request"))
        assertEquals("1.2", imp.getJSONObject("native").getString("ver"))
        val app = request.getJSONObject("app")
        assertEquals(context.packageName, app.getString("bundle"))
        assertEquals("key-1", app.getJSONObject("ext").getString("appkey"))
        val device = request.getJSONObject("device")
        assertEquals(Build.MANUFACTURER, device.getString("make"))
        assertEquals(Build.VERSION.RELEASE, device.getString("osv"))
        assertEquals(4, device.getInt("devicetype"))
        assertEquals(context.resources.displayMetrics.widthPixels, device.getInt("w"))
        assertEquals(context.resources.displayMetrics.densityDpi, device.getInt("ppi"))
        // Location collection is off by default here, so no geo object appears.
        assertFalse(device.has("ifa") || device.has("geo"))
        assertEquals(1, request.getJSONObject("regs").getInt("gdpr"))
        assertEquals("1YNN", request.getJSONObject("regs").getString("us_privacy"))
        assertEquals("tcf-1", request.getJSONObject("user").getString("consent"))
        assertEquals("delightroom", request.getJSONObject("source").getJSONObject("ext").getString("omidpn"))
        assertEquals(1, request.getInt("test"))
        // Emptying the native assets makes build return Failure instead of a request.
        assertTrue(build(factory, input.copy(native = input.native!!.copy(assets = emptyList()))) is DaroAdRequestBuildResult.Failure)
    }

    @Test
    fun bannerInterstitialAndRewardedShapes() {
        val factory = DaroRtbAdRequestFactory("key-1")
        val banner = request(factory, factory.bannerInput("banner-1", 320, 50))
        assertFalse(banner.has("test"))
        val bannerImp = banner.getJSONArray("imp").getJSONObject(0)
        // Comparing toString checks the exact keys, their order and that nothing else is in the
        // banner object.
        assertEquals("""{"w":320,"h":50,"pos":0}""", bannerImp.getJSONObject("banner").toString())
        assertFalse(bannerImp.has("instl") || bannerImp.has("video") || bannerImp.has("native"))

        // An interstitial gets instl 1, a banner and a video with plcmt 3 at the same size, but no
        // rwdd.
        val interstitialImp = request(factory, factory.interstitialInput("interstitial-1", 480, 320)).getJSONArray("imp").getJSONObject(0)
        assertEquals(1, interstitialImp.getInt("instl"))
        assertEquals("""{"w":480,"h":320}""", interstitialImp.getJSONObject("banner").toString())
        assertEquals("""{"w":480,"h":320,"plcmt":3}""", interstitialImp.getJSONObject("video").toString())
        assertFalse(interstitialImp.has("rwdd"))

        // Rewarded has the interstitial shape plus rwdd 1.
        val rewardedImp = request(factory, factory.rewardedInput("rewarded-1", 480, 320)).getJSONArray("imp").getJSONObject(0)
        assertEquals(1, rewardedImp.getInt("instl"))
        assertEquals(1, rewardedImp.getInt("rwdd"))
    }

    @Test
    fun geoNeedsTheSettingAPermissionAndTheInputOptions() {
        val locationManager = context.getSystemService(LocationManager::class.java)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // A GPS fix plus the fine location permission, so only the flag and the input decide
        // whether geo is added.
        shadowOf(locationManager).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 37.5
                longitude = 127.25
                accuracy = 12f
            },
        )
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val factory = DaroRtbAdRequestFactory("key-1")
        fun device(input: DaroAdRequestInput) = request(factory, input).getJSONObject("device")

        val inputWhileOff = factory.nativeInput("unit-1")
        assertFalse(device(inputWhileOff).has("geo"))
        DaroSdk.locationAutoCollectionEnabled = true
        // Turning the flag on after inputWhileOff was created still adds no geo. The setting is
        // therefore taken when nativeInput runs, not when build runs.
        assertFalse(device(inputWhileOff).has("geo"))
        val device = device(factory.nativeInput("unit-1"))
        assertEquals(1, device.getJSONObject("ext").getInt("locationautocollection"))
        val geo = device.getJSONObject("geo")
        assertEquals(37.5, geo.getDouble("lat"), 0.0)
        assertEquals(127.25, geo.getDouble("lon"), 0.0)
        // The float accuracy 12f comes out as the integer 12.
        assertEquals(12, geo.getInt("accuracy"))

        // Without the permission, geo is left out even with the flag on and a fresh input.
        shadowOf(context).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        assertFalse(device(factory.nativeInput("unit-1")).has("geo"))
    }
}
