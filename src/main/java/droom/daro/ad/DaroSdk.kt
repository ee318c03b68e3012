package droom.daro.ad

import android.content.Context
import android.preference.PreferenceManager
import droom.daro.ad.repository.DaroRemoteRepository

object DaroSdk {
    internal var applicationContext: Context? = null
    internal var appKey = ""
    internal var endpointUrl = ""
    internal var testMode = false

    /**
     * An app setting, off until the app turns it on. Location is read only when it is on and the
     * app holds a location permission.
     */
    @Volatile
    var locationAutoCollectionEnabled = false

    /**
     * Had before initialize, so loaders can be created first; it reads the settings when it loads.
     */
    private val repository = DaroRemoteRepository()

    /**
     * endpointUrl is the bid server that ad requests are POSTed to.
     */
    fun initialize(context: Context, appKey: String, endpointUrl: String, testMode: Boolean = false) {
        this.appKey = appKey
        this.endpointUrl = endpointUrl
        this.testMode = testMode
        applicationContext = context.applicationContext
    }

    fun isInitialized(): Boolean = applicationContext != null

    fun getDefaultRepository(): DaroRemoteRepository = repository

    /**
     * Reads the IAB keys that consent tools write to the app's default SharedPreferences.
     */
    fun resolvedPrivacySignals(context: Context): DaroPrivacySignals {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        return DaroPrivacySignals(
            gdprApplies = if (preferences.contains("IABTCF_gdprApplies")) preferences.getInt("IABTCF_gdprApplies", 0) == 1 else null,
            tcfConsentString = preferences.getString("IABTCF_TCString", null),
            usPrivacyString = preferences.getString("IABUSPrivacy_String", null),
        )
    }
}
