/*
 * Stateless pass-through that lets adapters in the same library group create and destroy an ad's
 * media view, record clicks and unbind views on a DaroNativeAd.
 */
package droom.daro.ad.nativead.internal

import android.content.Context
import android.view.View
import androidx.annotation.RestrictTo
import droom.daro.ad.nativead.DaroNativeAd

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
object DaroNativeAdAdapterBridge {
    /**
     * Returns null when the ad has no media, and destroyMediaView then does nothing.
     */
    fun createMediaView(
        ad: DaroNativeAd,
        context: Context,
        onClick: () -> Unit,
    ): View? = ad.media?.createView(context, onClick)

    fun recordClick(
        ad: DaroNativeAd,
        context: Context,
    ): Boolean = ad.recordClick(context)

    fun destroyMediaView(
        ad: DaroNativeAd,
        view: View,
    ) {
        ad.media?.destroyView(view)
    }

    fun unbindView(ad: DaroNativeAd) {
        ad.unbindView()
    }
}
