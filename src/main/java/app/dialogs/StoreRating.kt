/*
 * Store rating helpers: each path builds an ACTION_VIEW intent for a store Uri and goes on only
 * when some activity can resolve it. The outcome is then recorded in RatePrefs, either directly or
 * from the buttons of a rating dialog.
 */
package app.dialogs

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AppCompatActivity
import app.styles.ColorIds
import app.core.rating.RatingStrings
import com.norrifen.smartalert.SmartAlertDialog
import com.norrifen.smartalert.SmartAlertType

/**
 * Takes the last two characters of the app's versionName as a store id and asks storeUri for the
 * string resource holding the address, so versionName "2.0.1xy" gives "xy". A versionName shorter
 * than two characters, or an absent one, throws inside the try and yields null.
 */
fun Context.getStoreUri(storeUri: (String) -> Int): Uri? {
    val storeId: String
    try {
        val packageName = packageName
        val pi = packageManager.getPackageInfo(packageName, 0)
        val version = pi.versionName
        storeId = version.substring(version.length - 2)
    } catch (e: Exception) {
        return null
    }
    return Uri.parse(resources.getString(storeUri(storeId)))
}

/**
 * Returns false without touching RatePrefs when no Uri is produced or no activity can handle it.
 * Otherwise it marks the app as rated before launching the store.
 */
fun Context.redirectToStore(storeUri: (String) -> Int): Boolean {
    var storeUri = this.getStoreUri(storeUri)
    if (storeUri != null) {
        val intent = Intent(Intent.ACTION_VIEW, storeUri)
        val ecosystemFound = packageManager.queryIntentActivities(intent, 0)
        if (ecosystemFound.isEmpty()) return false
        // user will rate later once, we will never ask again at this point
        RatePrefs.INSTANCE.setRated(this, true)
        startActivity(intent)
        return true
    }
    return false
}

fun AppCompatActivity.showRatingDialogU(storeUri: Uri, onDialogClosed: () -> Unit) {
    // check if a market app is present
    val intent = Intent(Intent.ACTION_VIEW, storeUri)
    val ecosystemFound = packageManager.queryIntentActivities(intent, 0)
    // With no handler the callback runs at once, and the ask time is not recorded.
    if (ecosystemFound.isEmpty()) {
        onDialogClosed()
        return
    }
    RatePrefs.INSTANCE.setLastAskTimeForRate(this)
    val dialog = SmartAlertDialog(this, SmartAlertType.CustomImage)
    dialog.setHeaderColor(ColorIds.accentColorId)
    dialog.setTitleRes(RatingStrings.titleText)
    dialog.setMessageRes(RatingStrings.messageText)
    dialog.setPositiveButton(RatingStrings.rateButton) {
        this.startActivity(intent)
        RatePrefs.INSTANCE.setRated(this, true)
        true
    }
    dialog.setNegativeButton(RatingStrings.neverButton) {
        RatePrefs.INSTANCE.setDontAskForRating(this)
        true
    }
    // The later button has no handler, so it only closes the dialog and leaves just the ask time
    // recorded.
    dialog.setNeutralButton(RatingStrings.laterButton)
    dialog.setOnDismiss { onDialogClosed() }
    dialog.show()
}
