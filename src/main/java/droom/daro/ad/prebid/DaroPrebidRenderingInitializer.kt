/*
 * Guards the rendering module's initialization so it runs only once per application context.
 */
package droom.daro.ad.prebid

import android.content.Context
import org.prebid.mobile.daro.DaroPrebidRendering

internal object DaroPrebidRenderingInitializer {
    private var initializedContext: Context? = null

    /**
     * Initializes the rendering module once for the application context.
     */
    @Synchronized
    fun ensureInitialized(context: Context) {
        val applicationContext = context.applicationContext
        // This is an identity check: the same application context returns early, while a different
        // one initializes again.
        if (initializedContext === applicationContext) return
        DaroPrebidRendering.initialize(applicationContext)
        // The context is recorded only after initialize returns, so an initialize that throws is
        // tried again on the next call.
        initializedContext = applicationContext
    }
}
