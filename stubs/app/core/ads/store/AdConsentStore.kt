// Stand-in for the maker's billing store behind the ad-free purchase, a billing service that is not rebuilt.
// It answers unpaid: nothing is ad-free and no purchase completes. Only a test sets `purchased`.
package app.core.ads.store

import app.billing.BillingType

class AdConsentStore {
    fun isBillingAvailable() = true

    fun isAdFree() = purchased

    fun checkPurchased(callback: (Boolean) -> Unit) = callback(purchased)

    fun billing() = Billing()

    /** The store knows no product, so each query answers null. */
    class Billing {
        fun querySkuDetails(sku: String, type: BillingType, force: Boolean, callback: (String?) -> Unit) = callback(null)
    }

    object products {
        fun adFreeSku() = "ad_free"
    }

    companion object {
        @JvmStatic
        var purchased = false
    }
}
