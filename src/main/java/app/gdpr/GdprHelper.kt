/*
 * Resolves the ad consent status at startup and shows a consent dialog while one is still needed.
 * The constructor starts from the saved status, asks the consent SDK for an update, and reports
 * once through onStatusRetrieve. That report comes from whichever happens first: success, failure,
 * a one-second timeout or an exception. retrieved guards that single report, and failed marks the
 * last three outcomes. canShowConsentDialog reads both flags, so showConsentDialog does nothing
 * before the report. After construction, status changes only through updateStatus, which persists
 * each change.
 */
package app.gdpr

import android.annotation.SuppressLint
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import androidx.fragment.app.FragmentActivity
import app.core.ads.AdLayouts
import app.resids.AdResIds
import app.core.ads.AdStrings
import app.resids.ResIds
import app.core.ads.store.AdConsentStore
import app.lib.base.prefs.AppPrefsProvider
import app.billing.BillingType
import app.browser.BrowserKt.hasBrowser
import app.browser.BrowserKt.isAppDebug
import app.browser.BrowserKt.openBrowser
import com.google.ads.consent.ConsentInfoUpdateListener
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.norrifen.ads.add.AdConsentSettings
import com.norrifen.smartalert.SmartAlertDialog
import com.norrifen.smartalert.SmartAlertType
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class GdprHelper(
    val context: FragmentActivity,
    val onStatusRetrieve: (GdprHelper, String, String?) -> Unit
) {
    private val store = AppPrefsProvider.adConsentStore(context)
    private val consentInformation = ConsentInformation.getInstance(context)
    /**
     * Saved status string; comparing it with AdConsentSettings.unknownStatus() tells whether a
     * choice was ever made.
     */
    private var status = AdConsentSettings.loadStatus(context)
    /**
     * Set by the first of the four outcomes. Later outcomes skip the callback, and
     * canShowConsentDialog returns false while it is unset.
     */
    private var retrieved = false
    /**
     * True when the report came from failure, timeout or exception. It is never reset, so it
     * blocks the consent dialog for the lifetime of this helper.
     */
    private var failed = false

    init {
        if (isAppDebug(context)) Log.d("Northwind", "The actual GDPR consent status is $status")
        // ask google if the user is in GDPR exempted location
        val contextRef = WeakReference<FragmentActivity>(context)
        val publisherIds = arrayOf("pub-0000000000000000")
        try {
            consentInformation.requestConsentInfoUpdate(publisherIds, object : ConsentInfoUpdateListener {
                override fun onConsentInfoUpdated(consentStatus: ConsentStatus) {
                    // Only a weak reference is held, so if the activity is gone nothing runs and
                    // this outcome neither updates status nor reports.
                    contextRef.get()?.let {
                        if (isAppDebug(it)) Log.d("Northwind", "GDPR consent updated to $consentStatus")
                        val consentInfo = ConsentInformation.getInstance(it)
                        // With isRequestLocationInEeaOrUnknown false the service reply is ignored and the default status is
                        // used. With it true, an UNKNOWN reply keeps the status loaded from
                        // settings.
                        val theStatus = if (consentInfo.isRequestLocationInEeaOrUnknown) {
                            // consentStatus.name stores the enum name, for example PERSONALIZED,
                            // as the status string.
                            if (consentStatus != ConsentStatus.UNKNOWN) consentStatus.name else status
                        } else AdConsentSettings.defaultStatus()
                        // The status is updated even when a timeout has already reported, so a
                        // late reply is still saved while the callback is skipped.
                        updateStatus(theStatus)
                        if (isAppDebug(it)) Log.d("Northwind", "GDPR consent updated to $status")
                        if (!retrieved) {
                            retrieved = true
                            onStatusRetrieve(this@GdprHelper, status, null)
                        }
                    }
                }

                override fun onFailedToUpdateConsentInfo(error: String) {
                    contextRef.get()?.let {
                        if (isAppDebug(it)) Log.d("Northwind", "Fail to update GDPR consent error is: $error")
                        if (!retrieved) {
                            retrieved = true
                            failed = true
                            onStatusRetrieve(this@GdprHelper, status, error)
                        }
                    }
                }
            })
            // also update with configured status in case the google ask is stalled
            GlobalScope.launch(Dispatchers.Main) {
                delay(1000)
                contextRef.get()?.let {
                    if (!retrieved) {
                        if (isAppDebug(it)) Log.d("Northwind", "GDPR Time out")
                        retrieved = true
                        failed = true
                        onStatusRetrieve(this@GdprHelper, status, "Connection timeout to adservice.google.com")
                    }
                }
            }
        } catch (e: Exception) {
            // An exception from the request skips the timeout launch and reports the saved status
            // at once, together with the exception message.
            contextRef.get()?.let {
                if (isAppDebug(it)) Log.d("Northwind", "GDPR Exception")
                retrieved = true
                failed = true
                onStatusRetrieve(this@GdprHelper, status, "Exception from adservice.google.com: ${e.message}")
            }
        }
    }

    /**
     * Shows the buy button and hides the buyLatter view only when product details were found. When
     * storeChecked is false nothing changes, so the button keeps the visibility the layout gives
     * it.
     */
    private fun setupBuyButton(view: View, dialog: SmartAlertDialog, storeChecked: Boolean) {
        if (storeChecked) {
            // billing system is available, show the buy button
            val button = view.findViewById<Button>(AdResIds.buyButton)
            button.visibility = View.VISIBLE
            button.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The purchase check closes the dialog only when it reports true.
                    store.checkPurchased { if (it) dialog.cancel() }
                    // also close the dialog if any consent status already chosen
                    if (status != AdConsentSettings.unknownStatus()) dialog.cancel()
                }
            })
            val latter = view.findViewById<View>(AdResIds.buyLatter)
            latter.visibility = View.GONE
        }
    }

    private fun updateStatus(theStatus: String) {
        // Skips saving when nothing changed, so repeated identical replies write preferences only
        // once.
        if (status == theStatus) return
        status = theStatus
        AdConsentSettings.saveStatus(context, theStatus)
        if (isAppDebug(context)) Log.d("Northwind", "The GDPR consent status is set to $theStatus")
    }

    /**
     *
     * Show the consent dialog to the user if necessary
     *
     * @param onDismissed notify parent the dialog is closed to let him do something
     */
    @SuppressLint("InflateParams")
    fun showConsentDialog(onDismissed: (() -> Unit)? = null) {
        // force is true exactly when a status is known, so the last branch of canShowConsentDialog
        // is always true here. The dialog therefore shows whenever retrieval succeeded, isAdFree
        // is false and the location is in the EEA or unknown. Otherwise onDismissed runs at once.
        if (!canShowConsentDialog(status != AdConsentSettings.unknownStatus())) {
            onDismissed?.invoke()
            return
        }
        val dialogView = LayoutInflater.from(context).inflate(AdLayouts.consentDialog, null, false)
        // True once a choice exists. It is passed to the dialog, returned from the privacy link
        // handler, and required before the buy button is offered.
        val needClose = status != AdConsentSettings.unknownStatus()
        val dialog = SmartAlertDialog(context, SmartAlertType.CustomImage, needClose, needClose, true)
        dialog.setHeaderColor(ResIds.toolbarId)
        dialog.setTitleText(context.getString(AdStrings.consentTitle))
        dialog.setCustomView(dialogView)
        dialog.setOnDismiss { onDismissed?.invoke() }
        if (hasBrowser(context)) {
            dialog.setLinkButton(AdStrings.privacyButton) {
                val url = context.resources.getString(AdStrings.privacyUrl)
                openBrowser(context, url)
                needClose
            }
        }
        if (needClose && store.isBillingAvailable()) {
            // show the buy button only when a consent status is already chosen
            store.billing().querySkuDetails(AdConsentStore.products.adFreeSku(), BillingType.PRODUCT, false) {
                this.setupBuyButton(dialogView, dialog, it != null)
            }
        }
        val personalizedButton = dialogView.findViewById<Button>(AdResIds.personalizedButton)
        personalizedButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                consentInformation.setConsentStatus(ConsentStatus.PERSONALIZED)
                // Each choice button sets both the SDK status and the saved status before
                // cancelling the dialog.
                updateStatus(AdConsentSettings.personalizedStatus())
                dialog.cancel()
            }
        })
        val nonPersonalizedButton = dialogView.findViewById<Button>(AdResIds.nonPersonalizedButton)
        nonPersonalizedButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                consentInformation.setConsentStatus(ConsentStatus.NON_PERSONALIZED)
                // Non-personalized is saved as defaultStatus(), the same value used when the
                // location is outside the EEA.
                updateStatus(AdConsentSettings.defaultStatus())
                dialog.cancel()
            }
        })
        dialog.show()
    }

    fun canShowConsentDialog(force: Boolean): Boolean {
        return try {
            // Checks run in order. The not-retrieved case throws and the catch turns it into
            // false, as it does any exception from store or SDK calls.
            if (!retrieved) {
                throw IllegalArgumentException("Consent status not retrieved")
            } else if (failed) {
                false
            } else if (store.isAdFree()) {
                false
            } else if (!consentInformation.isRequestLocationInEeaOrUnknown) {
                false
            } else {
                force || status == AdConsentSettings.unknownStatus()
            }
        } catch (e: Exception) {
            false
        }
    }
}
