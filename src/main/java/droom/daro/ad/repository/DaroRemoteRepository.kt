/*
 * Sends native ad requests to the bid server and fires tracking pings. loadNativeAd reads
 * DaroSdk's context, key, test flag and endpoint at call time. It builds the request with
 * DaroRtbAdRequestFactory, POSTs it on the IO dispatcher, gathers every seatbid's bids and keeps
 * the highest price. sendTracking fires a detached GET, which DaroNativeLifecycleController uses
 * for a bid's burl.
 */
package droom.daro.ad.repository

import droom.daro.ad.DaroSdk
import droom.daro.ad.network.DaroRtbAdInfo
import droom.daro.ad.network.DaroRtbAdRequestFactory
import droom.daro.ad.network.DaroRtbBid
import droom.daro.ad.network.DaroRtbResponse
import droom.daro.ad.network.DaroRtbSelectedBid
import droom.daro.ad.repository.model.NativeAdResult
import com.cynetia.rtbcore.request.DaroAdRequestBuildResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Talks to the bid server that DaroSdk.initialize names, reading the settings on each call.
 */
class DaroRemoteRepository internal constructor() {
    /**
     * POSTs one native request and picks the highest-priced bid. A request that can't be built, a
     * network error, a status other than 200 or a response with no bid give Failure.
     */
    suspend fun loadNativeAd(adUnitId: String): NativeAdResult = withContext(Dispatchers.IO) {
        // A null context means initialize was never called, so the load fails before building
        // anything.
        val context = DaroSdk.applicationContext ?: return@withContext NativeAdResult.Failure
        val factory = DaroRtbAdRequestFactory(DaroSdk.appKey, DaroSdk.testMode)
        // A build Failure fails the cast and returns Failure without any network call.
        val request = factory.build(context, factory.nativeInput(adUnitId)) as? DaroAdRequestBuildResult.Success
            ?: return@withContext NativeAdResult.Failure
        try {
            val connection = URL(DaroSdk.endpointUrl).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            // Kotlin's toByteArray encodes the body as UTF-8.
            connection.outputStream.use { it.write(request.json.toByteArray()) }
            // Any status other than 200, such as 204, gives Failure without reading the body.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) return@withContext NativeAdResult.Failure
            val response = parseResponse(connection.inputStream.bufferedReader().use { it.readText() })
            // Ties keep the first top-priced bid; for example, prices 1.2, 2.5 and 2.5 pick the
            // first 2.5.
            val bid = response.bids.maxByOrNull { it.price } ?: return@withContext NativeAdResult.Failure
            NativeAdResult.Success(response, DaroRtbSelectedBid(bid, DaroRtbAdInfo(bid.price)))
        } catch (e: Exception) {
            NativeAdResult.Failure
        }
    }

    /**
     * Sends a tracking GET off the main thread; a failure is dropped.
     */
    internal fun sendTracking(url: String) {
        // Each call gets its own scope, and no job is kept.
        CoroutineScope(Dispatchers.IO).launch {
            // Opening the stream sends the GET; the body is never read.
            runCatching { URL(url).openStream().close() }
        }
    }

    private fun parseResponse(body: String): DaroRtbResponse {
        // A missing seatbid gives an empty list, which loadNativeAd turns into Failure.
        val seatBids = JSONObject(body).optJSONArray("seatbid") ?: JSONArray()
        val bids = mutableListOf<DaroRtbBid>()
        for (seatIndex in 0 until seatBids.length()) {
            // A seat without a bid array is skipped.
            val seatBid = seatBids.getJSONObject(seatIndex).optJSONArray("bid") ?: continue
            for (bidIndex in 0 until seatBid.length()) {
                val bid = seatBid.getJSONObject(bidIndex)
                // adm and burl become null when their key is absent.
                bids += DaroRtbBid(
                    id = bid.getString("id"),
                    impId = bid.getString("impid"),
                    price = bid.getDouble("price"),
                    adMarkup = bid.optString("adm", null),
                    burl = bid.optString("burl", null),
                )
            }
        }
        return DaroRtbResponse(bids)
    }
}
