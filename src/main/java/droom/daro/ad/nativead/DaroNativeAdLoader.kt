/*
 * Fetches a native ad for one ad unit and turns the winning bid into a DaroNativeAd handed to the
 * caller's callback. loadAd first checks SDK initialization, reporting SDK_NOT_INITIALIZED if it
 * is missing. It then asks the repository for the ad on a Main-dispatcher coroutine and passes a
 * successful result to buildNativeAd. buildNativeAd parses the bid's markup, creates the Prebid
 * native ad and merges assets from both sources. A non-success result and the exceptions
 * buildNativeAd throws reach the listener as NO_FILL. Builder gathers the optional listener and
 * callback before construction.
 */
package droom.daro.ad.nativead

import android.content.Context
import droom.daro.sdk.bid.loader.NoFillException
import droom.daro.ad.DaroSdk
import droom.daro.ad.core.DaroAdListener
import droom.daro.ad.core.model.DaroAdError
import droom.daro.ad.nativead.internal.DaroNativeMarkupParser
import droom.daro.ad.nativead.internal.NativeResponseParser
import droom.daro.ad.prebid.DaroPrebidRenderingInitializer
import droom.daro.ad.repository.DaroRemoteRepository
import droom.daro.ad.repository.model.NativeAdResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.prebid.mobile.daro.DaroPrebidRendering

class DaroNativeAdLoader internal constructor(
    private val context: Context,
    private val adUnitId: String,
    private val adListener: DaroAdListener?,
    private val callback: ((DaroNativeAd) -> Unit)?
) {

    private val repository: DaroRemoteRepository = DaroSdk.getDefaultRepository()

    fun loadAd() {
        if (!DaroSdk.isInitialized()) {
            adListener?.onAdFetchFailed(
                DaroAdError.SDK_NOT_INITIALIZED
            )
            return
        }

        // The coroutine runs on the main dispatcher, so the listener and the callback are both
        // invoked on the main thread.
        CoroutineScope(Dispatchers.Main).launch {
            val result = repository.loadNativeAd(adUnitId)
            if (result !is NativeAdResult.Success) {
                adListener?.onAdFetchFailed(DaroAdError.NO_FILL)
                return@launch
            }
            // Only the bid and markup checks before parsing throw NoFillException. Parse and
            // creation failures arrive wrapped in IllegalStateException; both report NO_FILL.
            try {
                // Because of the safe call, buildNativeAd runs only when a callback was set;
                // without one, a successful result is dropped and the listener hears nothing.
                callback?.invoke(buildNativeAd(result))
            } catch (e: NoFillException) {
                adListener?.onAdFetchFailed(DaroAdError.NO_FILL)
            } catch (e: IllegalStateException) {
                adListener?.onAdFetchFailed(DaroAdError.NO_FILL)
            }
        }
    }

    internal fun buildNativeAd(success: NativeAdResult.Success): DaroNativeAd {
        // These two checks sit outside the try, so they surface as NoFillException rather than
        // being wrapped.
        if (success.response.bids.isEmpty()) throw NoFillException(DaroAdError.NO_FILL)
        val selectedBid = success.selectedBid
        val adMarkup = selectedBid.bid.adMarkup
        if (adMarkup.isNullOrBlank()) throw NoFillException(DaroAdError.NO_FILL)

        // Every exception inside this block, including the one for a null Prebid ad, is rethrown
        // as IllegalStateException, which is why loadAd needs only two catch clauses.
        try {
            val parsedMarkup = DaroNativeMarkupParser.parse(adMarkup)
            val markup = parsedMarkup.markup

            DaroPrebidRenderingInitializer.ensureInitialized(context)
            // The bid price is passed to Prebid as its string form.
            val prebidNativeAd = DaroPrebidRendering.createNativeAd(
                parsedMarkup.normalizedMarkup,
                selectedBid.adInfo.bidPrice.toString()
            ) ?: throw IllegalStateException("Failed to create Prebid native ad")

            // Prebid assets take precedence; the raw markup fills in blank or missing ones
            val headLine = prebidNativeAd.title?.takeIf { it.isNotBlank() }
                ?: NativeResponseParser.extractHeadline(markup)
            val body = prebidNativeAd.description?.takeIf { it.isNotBlank() }
                ?: NativeResponseParser.extractBody(markup)
            val ctaText = prebidNativeAd.callToAction?.takeIf { it.isNotBlank() }
                ?: NativeResponseParser.extractCtaText(markup)
            val advertiser = prebidNativeAd.sponsoredBy?.takeIf { it.isNotBlank() }
                ?: NativeResponseParser.extractAdvertiser(markup)
            // Rating, price and store have no Prebid counterpart and come only from the raw
            // markup.
            val rating = NativeResponseParser.extractRating(markup)
            val price = NativeResponseParser.extractPrice(markup)
            val store = NativeResponseParser.extractStore(markup)

            // For example, an empty iconUrl fails takeIf, becomes null, and the icon is taken from
            // the markup's icon image URL instead; it stays null if both are missing.
            val icon = prebidNativeAd.iconUrl?.takeIf { it.isNotBlank() }
                ?.let { DaroNativeImage(it) }
                ?: NativeResponseParser.extractIconImage(markup)
                ?.let { DaroNativeImage(it.url) }

            val mainImage = prebidNativeAd.imageUrl?.takeIf { it.isNotBlank() }
                ?.let { DaroNativeImage(it) }
                ?: NativeResponseParser.extractMainImage(markup)
                ?.let { DaroNativeImage(it.url) }
            // Media is kept only when its data is non-blank; there is no markup fallback.
            val media = prebidNativeAd.media
                ?.takeIf { it.data.isNotBlank() }
                ?.let { DaroNativeMedia(it) }

            return DaroNativeAd(
                headLine = headLine,
                body = body,
                ctaText = ctaText,
                advertiser = advertiser,
                rating = rating,
                price = price,
                store = store,
                icon = icon,
                mainImage = mainImage,
                media = media,
                adListener = adListener,
                selectedBid = selectedBid,
                prebidNativeAd = prebidNativeAd,
                repository = repository
            )
        } catch (e: Exception) {
            throw IllegalStateException("Failed to parse native ad response: ${e.message}", e)
        }
    }

    /**
     * Both setters are optional; without forNativeAd, loadAd still fetches but never builds or
     * delivers an ad.
     */
    class Builder(
        private val context: Context,
        private val adUnitId: String
    ) {
        private var adListener: DaroAdListener? = null
        private var callback: ((DaroNativeAd) -> Unit)? = null

        fun withAdListener(adListener: DaroAdListener): Builder {
            this.adListener = adListener
            return this
        }

        fun forNativeAd(callback: (DaroNativeAd) -> Unit): Builder {
            this.callback = callback
            return this
        }

        fun build(): DaroNativeAdLoader {
            return DaroNativeAdLoader(
                context = context,
                adUnitId = adUnitId,
                adListener = adListener,
                callback = callback
            )
        }
    }
}
