/*
 * Robolectric tests that run native ad loading end to end against a local StandInBidServer. Each
 * test initializes the SDK with that server's URL, loads or builds a DaroNativeAd, and checks its
 * fields, the listener events and the tracker GETs the server records. The listener appends error
 * names, "impression" and "click" to one shared events list. await pumps the main looper until a
 * condition on that list or on the server's GET log holds, so callbacks posted to the main thread
 * get seen.
 */
package droom.daro.ad.nativead

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.widget.VideoView
import bidserver.StandInBidServer
import droom.daro.ad.DaroSdk
import droom.daro.ad.core.DaroAdListener
import droom.daro.ad.core.model.DaroAdError
import droom.daro.ad.nativead.internal.DaroNativeAdAdapterBridge
import droom.daro.ad.network.DaroRtbAdInfo
import droom.daro.ad.network.DaroRtbBid
import droom.daro.ad.network.DaroRtbResponse
import droom.daro.ad.network.DaroRtbSelectedBid
import droom.daro.ad.repository.model.NativeAdResult
import droom.daro.sdk.bid.loader.NoFillException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVideoView

@RunWith(RobolectricTestRunner::class)
class DaroNativeAdTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = StandInBidServer()
    /**
     * Tests compare this as an ordered list, so both the order and the number of listener
     * callbacks matter.
     */
    private val events = mutableListOf<String>()
    private val listener = object : DaroAdListener {
        override fun onAdFetchFailed(error: DaroAdError) {
            // name is the enum constant's name, so a failure appears as, for example, "NO_FILL".
            events += error.name
        }

        override fun onAdImpression() {
            events += "impression"
        }

        override fun onAdClicked() {
            events += "click"
        }
    }

    @Before
    fun initialize() {
        // Runs before every test, so a test that clears applicationContext or points the SDK at
        // another server still starts the next test from this server.
        DaroSdk.initialize(context, "key-1", server.url)
    }

    @After
    fun stopServer() = server.close()

    /**
     * Tries up to 400 times, sleeping 25 ms between tries, so it waits roughly ten seconds plus
     * looper time before failing the test.
     */
    private fun await(condition: () -> Boolean) {
        repeat(400) {
            // Runs the tasks queued on the main looper before each check, so results posted there
            // from other threads can make the condition true.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(25)
        }
        fail("Timed out")
    }

    /**
     * Waits for either the forNativeAd callback or a failure event, so failure cases return null
     * instead of timing out.
     */
    private fun load(): DaroNativeAd? {
        var ad: DaroNativeAd? = null
        DaroNativeAdLoader.Builder(context, "unit-1").withAdListener(listener).forNativeAd { ad = it }.build().loadAd()
        await { ad != null || events.isNotEmpty() }
        return ad
    }

    /**
     * Skips the network by wrapping the markup in a one-bid NativeAdResult.Success and passing it
     * straight to buildNativeAd, so parsing can be tested with hand-written markup.
     */
    private fun buildNativeAd(markup: String): DaroNativeAd {
        val bid = DaroRtbBid("bid-1", "1", 1.5, markup, null)
        val success = NativeAdResult.Success(DaroRtbResponse(listOf(bid)), DaroRtbSelectedBid(bid, DaroRtbAdInfo(1.5)))
        return DaroNativeAdLoader.Builder(context, "unit-1").withAdListener(listener).build().buildNativeAd(success)
    }

    @Test
    fun loadsTheAdFromTheBidServer() {
        val ad = load()!!
        assertEquals("unit-1 title 1", ad.headLine)
        assertEquals("unit-1 data 4", ad.body)
        assertEquals("unit-1 data 12", ad.ctaText)
        assertEquals("unit-1 data 14", ad.advertiser)
        // The server answers a data asset of type 3 with "${id % 5}.5", and the ad exposes it as a
        // number.
        assertEquals(3.5, ad.rating!!, 0.0)
        assertEquals("unit-1 data 6", ad.price)
        assertEquals("unit-1 store", ad.store)
        assertEquals("${server.url}/img/unit-1/3", ad.icon!!.url)
        assertEquals("${server.url}/img/unit-1/2", ad.mainImage!!.url)
        // media.data holds the VAST document, which embeds the video URL.
        assertTrue(ad.media!!.data.contains("${server.url}/video/unit-1.mp4"))
    }

    @Test
    fun reportsFailures() {
        // Clearing applicationContext makes loadAd fail. The check follows without await, so this
        // failure reaches the listener before loadAd returns.
        DaroSdk.applicationContext = null
        DaroNativeAdLoader.Builder(context, "unit-1").withAdListener(listener).build().loadAd()
        assertEquals(listOf("SDK_NOT_INITIALIZED"), events)

        events.clear()
        // With the server closed the request can't connect, and the loader still reports NO_FILL
        // rather than another error.
        server.close()
        DaroSdk.initialize(context, "key-1", server.url)
        assertNull(load())
        assertEquals(listOf("NO_FILL"), events)

        events.clear()
        // A second server whose native responses have no assets array. It still bids, yet loading
        // ends in NO_FILL. use closes it afterwards.
        StandInBidServer { it.remove("assets") }.use {
            DaroSdk.initialize(context, "key-1", it.url)
            assertNull(load())
        }
        assertEquals(listOf("NO_FILL"), events)

        // Markup that is only a space is not JSON, and buildNativeAd throws NoFillException
        // carrying NO_FILL for it.
        val error = assertThrows(NoFillException::class.java) { buildNativeAd(" ") }
        assertEquals(DaroAdError.NO_FILL, error.error)
    }

    @Test
    fun markupFillsAssetsThatDeclareNoType() {
        // The img and data assets carry ids but no type, so the values are matched by asset id: 1
        // title, 4 body, 3 icon. No asset 12 is present, so ctaText stays null.
        val ad = buildNativeAd(
            """{"assets":[{"id":1,"title":{"text":"Title"}},{"id":4,"data":{"value":"Body"}},{"id":3,"img":{"url":"http://icon"}}]}""",
        )
        assertEquals("Title", ad.headLine)
        assertEquals("Body", ad.body)
        assertEquals("http://icon", ad.icon!!.url)
        assertNull(ad.ctaText)
    }

    @Test
    fun showsTheAdAndReportsTheImpressionAndClicks() {
        val ad = load()!!
        // A set-up activity attaches adView to a window, which the impression needs.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val adView = DaroNativeAdView(activity)
        activity.setContentView(adView)
        adView.setNativeAd(ad)
        await { server.gets.size == 3 && events == listOf("impression") }
        assertEquals(setOf("/imp/unit-1?price=0.6", "/event/unit-1", "/burl/unit-1"), server.gets.toSet())

        adView.performClick()
        await { server.gets.size == 4 && events == listOf("impression", "click") }
        assertEquals("/click/unit-1", server.gets.last())
        // The link opens through an ACTION_VIEW intent started from the application context.
        val intent = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("${server.url}/link/unit-1", intent.dataString)

        (adView.parent as ViewGroup).removeView(adView)
        // After the view leaves its parent, a click must add no event and no GET. The fixed sleep
        // and idle give any stray tracker thread or posted callback time to show up first.
        adView.performClick()
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("impression", "click"), events)
        assertEquals(4, server.gets.size)
    }

    @Test
    fun adapterBridgeShowsTheMediaAndRecordsClicks() {
        val ad = load()!!
        var mediaClicks = 0
        // The lambda counts media clicks, and the returned view must be a VideoView to pass the
        // cast.
        val mediaView = DaroNativeAdAdapterBridge.createMediaView(ad, context) { mediaClicks++ } as VideoView
        assertEquals("${server.url}/video/unit-1.mp4", shadowOf(mediaView).videoURIString)
        mediaView.performClick()
        assertEquals(1, mediaClicks)
        DaroNativeAdAdapterBridge.destroyMediaView(ad, mediaView)
        assertEquals(ShadowVideoView.STOP, shadowOf(mediaView).currentVideoState)

        // Reports a click with no view involved. The listener event is awaited rather than checked
        // at once.
        assertTrue(DaroNativeAdAdapterBridge.recordClick(ad, context))
        await { events == listOf("click") }
        // Markup with no video asset gives no media view.
        assertNull(DaroNativeAdAdapterBridge.createMediaView(buildNativeAd("""{"assets":[{"id":1,"title":{"text":"Title"}}]}"""), context) {})
    }
}
