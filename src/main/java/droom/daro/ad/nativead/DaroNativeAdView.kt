/*
 * Host view that shows at most one native ad at a time, binding it with itself as both container
 * and clickable area.
 */
package droom.daro.ad.nativead

import android.content.Context
import android.util.AttributeSet
import droom.daro.ad.core.DaroAdView

class DaroNativeAdView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : DaroAdView(context, attrs, defStyleAttr) {

    private var nativeAd: DaroNativeAd? = null

    fun setNativeAd(ad: DaroNativeAd) {
        nativeAd?.unbindView()
        // The ad is kept only when binding succeeds, so a failed bind leaves no reference to
        // unbind later.
        nativeAd = if (ad.bindView(this)) ad else null
    }

    override fun onDetachedFromWindow() {
        // Detaching unbinds the ad but does not destroy it.
        nativeAd?.unbindView()
        nativeAd = null
        super.onDetachedFromWindow()
    }
}
