/*
 * Wraps a Prebid native media object and delegates view creation and teardown to it.
 */
package droom.daro.ad.nativead

import android.content.Context
import android.view.View
import org.prebid.mobile.daro.DaroPrebidNativeMedia

class DaroNativeMedia internal constructor(
    private val prebidMedia: DaroPrebidNativeMedia
) {
    internal val data: String
        get() = prebidMedia.data

    fun createView(context: Context): View =
        prebidMedia.createView(context)

    /**
     * onClick is wrapped in DaroNativeMediaClickListener before it reaches the Prebid media view.
     */
    fun createView(context: Context, onClick: () -> Unit): View =
        prebidMedia.createView(context, DaroNativeMediaClickListener(onClick))

    /**
     * The view is handed back to the same Prebid media object for teardown.
     */
    fun destroyView(view: View) {
        prebidMedia.destroyView(view)
    }
}
