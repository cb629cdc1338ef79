// Stand-in for the maker's preference library (app.lib.base.prefs): whether ads show, and the ad store.
package app.lib.base.prefs

import android.content.Context
import app.core.ads.store.AdConsentStore

class AppPrefsProvider private constructor() {
    /** Hears each change of [adsEnabled]. */
    var onChange: ((Boolean) -> Unit)? = null

    val store = AdConsentStore()

    /** Ads show until the ad-free purchase is made. */
    val adsEnabled: Boolean
        get() = !store.isAdFree()

    companion object {
        private val instance = AppPrefsProvider()

        fun of(context: Context) = instance

        fun getPrefs(context: Context) = instance

        fun adConsentStore(context: Context) = instance.store
    }
}
