// Stand-in for Google's consent SDK (com.google.ads.consent), part of an ad service that is not rebuilt:
// no service is asked. It answers with the status it holds, and says that consent applies only when
// isRequestLocationInEeaOrUnknown is set (by default it is not).
package com.google.ads.consent

import android.content.Context
import android.os.Handler
import android.os.Looper

class ConsentInformation private constructor() {
    var consentStatus = ConsentStatus.UNKNOWN
        private set

    var isRequestLocationInEeaOrUnknown = false

    /** Answers on the main thread, as the service does. */
    fun requestConsentInfoUpdate(publisherIds: Array<String>, listener: ConsentInfoUpdateListener) {
        // Ignores publisherIds and never calls onFailedToUpdateConsentInfo, unlike the SDK, which
        // reports a failed request there.
        Handler(Looper.getMainLooper()).post { listener.onConsentInfoUpdated(consentStatus) }
    }

    fun setConsentStatus(status: ConsentStatus) {
        consentStatus = status
    }

    companion object {
        private val instance = ConsentInformation()

        @JvmStatic
        fun getInstance(context: Context) = instance
    }
}
