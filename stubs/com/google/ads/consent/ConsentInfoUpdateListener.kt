// Stand-in for Google's consent SDK (com.google.ads.consent), part of an ad service that is not rebuilt.
package com.google.ads.consent

interface ConsentInfoUpdateListener {
    fun onConsentInfoUpdated(consentStatus: ConsentStatus)

    fun onFailedToUpdateConsentInfo(error: String)
}
