package droom.daro.ad.core

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * The base of the SDK's ad views: a FrameLayout that holds the app's own views of the ad.
 */
open class DaroAdView(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int,
) : FrameLayout(context, attrs, defStyleAttr)
