package droom.daro.ad.nativead.internal

import android.content.Context
import android.os.Handler
import droom.daro.ad.core.DaroAdListener
import droom.daro.ad.network.DaroRtbSelectedBid
import droom.daro.ad.repository.DaroRemoteRepository

/**
 * Reports one native ad's impression and clicks. Listener calls are posted to the main thread.
 */
internal class DaroNativeLifecycleController(
    context: Context,
    private val repository: DaroRemoteRepository,
    private val selectedBid: DaroRtbSelectedBid,
    private val adListener: DaroAdListener?,
) {
    private val mainHandler = Handler(context.mainLooper)
    private var impressionRecorded = false
    private var destroyed = false

    /**
     * Only the first impression sends the bid's burl and reaches the listener.
     */
    fun recordImpression() {
        if (destroyed || impressionRecorded) return
        impressionRecorded = true
        selectedBid.bid.burl?.let(repository::sendTracking)
        mainHandler.post { adListener?.onAdImpression() }
    }

    /**
     * Returns false once destroyed.
     */
    fun recordClick(): Boolean {
        if (destroyed) return false
        mainHandler.post { adListener?.onAdClicked() }
        return true
    }

    fun destroy() {
        destroyed = true
    }
}
