// Stand-in for the maker's preference library (app.lib.base.prefs): the application base that offers the
// ad-free purchase. The billing stand-in answers unpaid, so the ads stay.
package app.lib.base.prefs

import android.app.Application

open class PrefsApplication : Application() {
    fun showAdPurchase() {
        val prefs = AppPrefsProvider.of(this)
        prefs.store.checkPurchased { paid -> if (paid) prefs.onChange?.invoke(prefs.adsEnabled) }
    }
}
