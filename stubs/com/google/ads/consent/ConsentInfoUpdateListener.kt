// Stand-in for Google's consent SDK (com.google.ads.consent), a sign-in and ad service that is not rebuilt.
package com.google.ads.consent

interface ConsentInfoUpdateListener {
    fun onConsentInfoUpdated(consentStatus: ConsentStatus)

    fun onFailedToUpdateConsentInfo(error: String)
}
