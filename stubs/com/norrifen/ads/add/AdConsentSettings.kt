// Stand-in for the maker's ad consent settings (com.norrifen.ads.add): the consent status, kept in the
// app's preferences under the names of com.google.ads.consent.ConsentStatus.
package com.norrifen.ads.add

import android.content.Context
import com.google.ads.consent.ConsentStatus

object AdConsentSettings {
    private const val KEY = "adConsentStatus"

    fun unknownStatus() = ConsentStatus.UNKNOWN.name

    fun personalizedStatus() = ConsentStatus.PERSONALIZED.name

    /** Ads that are not chosen for the user. */
    fun defaultStatus() = ConsentStatus.NON_PERSONALIZED.name

    fun loadStatus(context: Context): String =
        context.getSharedPreferences("adConsent", Context.MODE_PRIVATE).getString(KEY, null) ?: unknownStatus()

    fun saveStatus(context: Context, status: String) {
        context.getSharedPreferences("adConsent", Context.MODE_PRIVATE).edit().putString(KEY, status).apply()
    }
}
