package droom.daro.ad.nativead

import droom.daro.ad.nativead.internal.DaroNativeLifecycleController
import org.prebid.mobile.daro.DaroPrebidBindCallback

/**
 * Hands the rendering module's impression and click to the ad's controller.
 */
internal class BindViewCallback(
    private val controller: DaroNativeLifecycleController,
) : DaroPrebidBindCallback {
    override fun onImpression() {
        controller.recordImpression()
    }

    override fun onClick() {
        controller.recordClick()
    }
}
