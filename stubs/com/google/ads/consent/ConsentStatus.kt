// Stand-in for Google's consent SDK (com.google.ads.consent), a sign-in and ad service that is not rebuilt.
package com.google.ads.consent

enum class ConsentStatus {
    UNKNOWN, NON_PERSONALIZED, PERSONALIZED
}
