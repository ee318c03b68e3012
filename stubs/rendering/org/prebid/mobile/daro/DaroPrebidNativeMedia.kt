// Stand-in for the native rendering module's media (see DaroPrebidRendering): a VideoView that
// plays the VAST's first MediaFile.
package org.prebid.mobile.daro

import android.content.Context
import android.net.Uri
import android.view.View
import android.widget.VideoView

fun interface DaroPrebidMediaClickListener {
    fun onMediaClick()
}

/**
 * data is the VAST document.
 */
class DaroPrebidNativeMedia internal constructor(val data: String) {
    fun createView(context: Context): View = createView(context, null)

    fun createView(context: Context, listener: DaroPrebidMediaClickListener?): View = VideoView(context).apply {
        Regex("<MediaFile(?:\\s[^>]*)?>\\s*(?:<!\\[CDATA\\[)?\\s*(.*?)\\s*(?:]]>)?\\s*</MediaFile>", RegexOption.DOT_MATCHES_ALL)
            .find(data)?.let { setVideoURI(Uri.parse(it.groupValues[1])) }
        listener?.let { clickListener -> setOnClickListener { clickListener.onMediaClick() } }
    }

    fun destroyView(view: View) {
        (view as? VideoView)?.stopPlayback()
    }
}
