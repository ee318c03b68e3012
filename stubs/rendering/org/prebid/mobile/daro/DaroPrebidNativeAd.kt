// Stand-in for the native rendering module's ad (see DaroPrebidRendering): binds views, sends the
// trackers and opens the link.
package org.prebid.mobile.daro

import android.content.Intent
import android.net.Uri
import android.view.View
import java.net.URL

interface DaroPrebidBindCallback {
    fun onImpression()

    fun onClick()
}

class DaroPrebidNativeAd internal constructor(
    val title: String?,
    val description: String?,
    val callToAction: String?,
    val sponsoredBy: String?,
    val iconUrl: String?,
    val imageUrl: String?,
    val media: DaroPrebidNativeMedia?,
    private val clickUrl: String?,
    private val clickTrackers: List<String>,
    private val impressionTrackers: List<String>,
) {
    private var destroyed = false
    private var impressionSent = false
    private var clickableViews = emptyList<View>()
    private var container: View? = null
    private var attachListener: View.OnAttachStateChangeListener? = null

    /**
     * The impression is sent once, when the container is first attached to a window. False after
     * destroy.
     */
    fun bind(container: View, clickableViews: List<View>, callback: DaroPrebidBindCallback): Boolean {
        if (destroyed) return false
        unbind()
        clickableViews.forEach { view ->
            view.setOnClickListener {
                send(clickTrackers)
                clickUrl?.let { url ->
                    DaroPrebidRendering.context?.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                }
                callback.onClick()
            }
        }
        this.clickableViews = clickableViews
        this.container = container
        val onAttached = {
            if (!impressionSent) {
                impressionSent = true
                send(impressionTrackers)
                callback.onImpression()
            }
        }
        if (container.isAttachedToWindow) {
            onAttached()
        } else {
            attachListener = object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(view: View) = onAttached()

                override fun onViewDetachedFromWindow(view: View) {}
            }.also(container::addOnAttachStateChangeListener)
        }
        return true
    }

    fun unbind() {
        clickableViews.forEach { it.setOnClickListener(null) }
        clickableViews = emptyList()
        container?.removeOnAttachStateChangeListener(attachListener)
        container = null
        attachListener = null
    }

    fun destroy() {
        unbind()
        destroyed = true
    }

    private fun send(urls: List<String>) {
        Thread { urls.forEach { url -> runCatching { URL(url).openStream().close() } } }.start()
    }
}
