/*
 * Adapts the rendering module's media-click callback to a Kotlin lambda, calling it on every
 * click.
 */
package droom.daro.ad.nativead

import org.prebid.mobile.daro.DaroPrebidMediaClickListener

internal class DaroNativeMediaClickListener(
    private val onClick: () -> Unit,
) : DaroPrebidMediaClickListener {
    override fun onMediaClick() {
        onClick()
    }
}
