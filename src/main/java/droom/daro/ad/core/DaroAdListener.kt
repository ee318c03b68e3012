package droom.daro.ad.core

import droom.daro.ad.core.model.DaroAdError

/**
 * Every call arrives on the main thread.
 */
interface DaroAdListener {
    fun onAdFetchFailed(error: DaroAdError)

    fun onAdImpression()

    fun onAdClicked()
}
