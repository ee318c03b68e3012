/*
 * Holds the assets of one loaded native ad and ties them to a host view through the wrapped Prebid
 * native ad. bindView and recordClick share one lifecycle controller, created on first use from
 * the application context, repository, selected bid and listener. destroy releases both the Prebid
 * ad and that controller and clears the reference, so a later bind or click builds a fresh
 * controller.
 */
package droom.daro.ad.nativead

import android.content.Context
import android.view.View
import droom.daro.ad.core.DaroAdListener
import droom.daro.ad.nativead.internal.DaroNativeLifecycleController
import droom.daro.ad.network.DaroRtbSelectedBid
import droom.daro.ad.prebid.DaroPrebidRenderingInitializer
import droom.daro.ad.repository.DaroRemoteRepository
import org.prebid.mobile.daro.DaroPrebidNativeAd

class DaroNativeAd(
    val headLine: String,
    val body: String?,
    val ctaText: String?,
    val advertiser: String?,
    val rating: Double?,
    val price: String?,
    val store: String?,
    val icon: DaroNativeImage?,
    val mainImage: DaroNativeImage?,
    internal val media: DaroNativeMedia?,
    internal val adListener: DaroAdListener?,
    internal val selectedBid: DaroRtbSelectedBid,
    internal val prebidNativeAd: DaroPrebidNativeAd,
    internal val repository: DaroRemoteRepository
) {
    private var lifecycleController: DaroNativeLifecycleController? = null

    /**
     * An empty clickableViews list falls back to the container alone, so the Prebid ad always
     * receives at least one clickable view; the result is whatever Prebid's bind reports.
     */
    fun bindView(container: View, clickableViews: List<View> = listOf(container)): Boolean {
        DaroPrebidRenderingInitializer.ensureInitialized(container.context)
        val lifecycleController = lifecycleController ?: DaroNativeLifecycleController(
            container.context.applicationContext,
            repository,
            selectedBid,
            adListener
        ).also { lifecycleController = it }
        return prebidNativeAd.bind(container, clickableViews.ifEmpty { listOf(container) }, BindViewCallback(lifecycleController))
    }

    internal fun recordClick(context: Context): Boolean {
        DaroPrebidRenderingInitializer.ensureInitialized(context)
        val lifecycleController = lifecycleController ?: DaroNativeLifecycleController(
            context.applicationContext,
            repository,
            selectedBid,
            adListener
        ).also { lifecycleController = it }
        return lifecycleController.recordClick()
    }

    /**
     * The Prebid ad is released before the controller is cleared.
     */
    internal fun destroy() {
        prebidNativeAd.destroy()
        lifecycleController?.destroy()
        lifecycleController = null
    }

    /**
     * Only the Prebid view binding is undone; the controller survives, so rebinding reuses it.
     */
    internal fun unbindView() {
        prebidNativeAd.unbind()
    }
}
