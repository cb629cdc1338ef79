/*
 * Exercises the settings, statistics, navigation drawer, consent entry and complaint dialogs
 * through Robolectric activities. setUp resets the app and its primary storage, clears the consent
 * location flag and marks ads as not purchased, so a test starts from that state unless it changes
 * it. The helpers all advance the main looper. idle moves it one second. settle moves it in 20 ms
 * frames while the drawer computes its scroll. select hands a menu item to the activity and then
 * settles. resolvable registers a handler for an intent, so the app finds something to start.
 */
package com.valsara.picadup

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.TwoStatePreference
import app.complaints.ComplaintQueue
import app.core.ads.store.AdConsentStore
import app.dialogs.RatePrefs
import app.lib.base.prefs.AppPrefsProvider
import com.google.ads.consent.ConsentInformation
import com.google.android.material.navigation.NavigationView
import com.norrifen.ads.add.CustomAdView
import com.norrifen.smartalert.SmartAlertType
import com.valsara.picadup.TestDevice.context
import com.valsara.picadup.TestDevice.dialog
import com.valsara.picadup.TestDevice.tapInDialog
import com.valsara.picadup.TestDevice.viewsWithText
import com.valsara.picadup.activity.MainActivity
import com.valsara.picadup.activity.SettingsActivity
import com.valsara.picadup.activity.StatActivity
import com.valsara.picadup.application.AppApplication
import com.valsara.picadup.application.AppPreferencesKt.getAppPreferences
import com.valsara.picadup.application.RatePreferencesKt.getRatePreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu
import org.robolectric.fakes.RoboMenuItem
import java.time.Duration
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class DrawerTest {
    @Before
    fun setUp() {
        TestDevice.resetApp()
        TestDevice.primaryStorage()
        ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown = false
        AdConsentStore.purchased = false
    }

    /**
     * One second of device time is enough for posted work and short animations to finish.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /** Lets the drawer move to where it goes, frame by frame, as the screen draws it. */
    private fun settle(main: MainActivity) = repeat(40) {
        // Forty frames of 20 ms give the drawer 800 ms. computeScroll is called by hand after each
        // frame so the drawer's scroller moves on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        main.findViewById<DrawerLayout>(R.id.drawer_layout).computeScroll()
    }

    private fun select(main: MainActivity, item: Int) {
        main.onNavigationItemSelected(main.findViewById<NavigationView>(R.id.nav_view).menu.findItem(item))
        settle(main)
    }

    /**
     * Adds a ResolveInfo for exactly this intent, so package manager queries for it return one
     * activity.
     */
    private fun resolvable(intent: Intent) = shadowOf(context.packageManager).addResolveInfoForIntent(intent, ResolveInfo().apply {
        activityInfo = ActivityInfo().apply { packageName = "other.app"; name = "Viewer" }
    })

    @Test
    fun settingsHoldEachPreferenceTheAppReadsAndOnlyOneScreenAtATime() {
        val first = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        val settings = first.get()
        val fragment = settings.supportFragmentManager.findFragmentById(android.R.id.content) as PreferenceFragmentCompat
        val prefs = getAppPreferences(context)
        val keep = fragment.findPreference<TwoStatePreference>(context.getString(R.string.prefScreenSaverKey))!!
        // The screen-on switch starts checked and matches isKeepScreenOn.
        assertTrue(keep.isChecked && prefs.isKeepScreenOn)
        // Clicking the switch flips it, and the value read through getAppPreferences follows at
        // once, without leaving the screen.
        keep.performClick()
        assertFalse(prefs.isKeepScreenOn)
        // Each pair links a switch key to the value the app reads, and the switch must show that
        // value.
        for ((key, value) in listOf(R.string.prefScanHiddenFoldersKey to prefs.isScanHidden, R.string.prefAutoMarkKey to prefs.isAutomaticMark, R.string.prefConfirmDeletionKey to prefs.isConfirmDelete))
            assertEquals(value, fragment.findPreference<TwoStatePreference>(context.getString(key))!!.isChecked)
        // The list preference holds its value as text, so the size is compared through toString.
        assertEquals(prefs.maxImageSize.toString(), fragment.findPreference<ListPreference>(context.getString(R.string.prefImageSizeKey))!!.value)
        val strength = fragment.findPreference<ListPreference>(context.getString(R.string.prefDupStrengthKey))!!
        // Setting the list to "H" must reach dupStrength as the char 'H'.
        strength.value = "H"
        assertEquals('H', prefs.dupStrength)

        // While the first settings screen is open, each new one finishes at once. After the first
        // is paused, a new one stays open.
        val second = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        assertTrue(second.get().isFinishing)
        second.pause()
        val third = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        assertTrue(third.get().isFinishing)
        third.pause()
        first.pause()
        val next = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        assertFalse(next.get().isFinishing)
        next.pause()
    }

    @Test
    fun statisticsShowTheCountsAndClearThem() {
        // Records 3 deletions of 3 MiB in total. The screen shows runs as 0, bytes as 3.0 MB and
        // the NotYet text for the last run.
        getRatePreferences(context).recordDeletion(3, 3 * 1024 * 1024)
        val stats = Robolectric.buildActivity(StatActivity::class.java).setup().get()
        val text = { id: Int -> stats.findViewById<TextView>(id).text.toString() }
        assertEquals(listOf("0", "3", "3.0 MB", stats.getString(R.string.NotYet)), listOf(R.id.runCount, R.id.delCount, R.id.delBytes, R.id.lastRunText).map(text))

        // Clearing resets deletions and bytes but leaves the screen open.
        stats.findViewById<View>(R.id.clearStats).performClick()
        assertEquals(listOf("0", "0.0 MB"), listOf(R.id.delCount, R.id.delBytes).map(text))
        // The home item ends the activity.
        stats.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        assertTrue(stats.isFinishing)
    }

    @Test
    fun drawerItemsShowAboutRateAndShareThenClose() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val drawer = main.findViewById<DrawerLayout>(R.id.drawer_layout)
        // The drawer opens without animation. Back then closes the drawer and does not finish the
        // activity.
        drawer.openDrawer(GravityCompat.START, false)
        settle(main)
        main.onBackPressed()
        settle(main)
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        assertFalse(main.isFinishing)

        drawer.openDrawer(GravityCompat.START, false)
        settle(main)
        // The privacy link needs a handler, so the tap below starts an activity.
        resolvable(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com")))
        select(main, R.id.nav_about)
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        // The year comes from Calendar, so the about text check holds in any year.
        val year = Calendar.getInstance().get(Calendar.YEAR)
        assertTrue(viewsWithText(dialog()!!, "Version 1.0.0, build 2015\n© $year").isNotEmpty())
        tapInDialog(main.getString(R.string.privacy))
        assertEquals(main.getString(R.string.PrivacyURL), shadowOf(main).nextStartedActivity.dataString)

        // While the store intent has no handler, choosing rate leaves the app unrated. Once it
        // resolves, the same item marks the app rated and starts the store URI.
        select(main, R.id.nav_rate)
        assertFalse(RatePrefs.INSTANCE.isRated(main))
        resolvable(Intent(Intent.ACTION_VIEW, Uri.parse(main.getString(R.string.store_uri_g))))
        select(main, R.id.nav_rate)
        assertTrue(RatePrefs.INSTANCE.isRated(main))
        assertEquals(main.getString(R.string.store_uri_g), shadowOf(main).nextStartedActivity.dataString)

        // Share starts an ACTION_SEND with the thisAppRocks text.
        select(main, R.id.nav_share)
        val share = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals(main.getString(R.string.thisAppRocks), share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun consentEntryShowsWhenConsentAppliesAndAdsStayWithoutPurchase() {
        // Consent applies here, so the gdpr item must be visible in the drawer.
        ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown = true
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = screen.get()
        idle()
        val nav = main.findViewById<NavigationView>(R.id.nav_view)
        main.findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START)
        settle(main)
        assertTrue(nav.menu.findItem(R.id.nav_gdpr).isVisible)

        select(main, R.id.nav_gdpr)
        // Choosing non-personalized consent closes the dialog.
        tapInDialog(main.getString(R.string.consentNonPersonalized))
        assertNull(dialog())

        // Without a purchase, tapping removeAd leaves ads enabled and the action_ads item visible.
        main.findViewById<View>(R.id.removeAd).performClick()
        idle()
        assertTrue(AppPrefsProvider.getPrefs(main).adsEnabled)
        val menu = RoboMenu(main)
        main.onCreateOptionsMenu(menu)
        main.onPrepareOptionsMenu(menu)
        assertTrue(menu.findItem(R.id.action_ads).isVisible)
        val ad = main.findViewById<CustomAdView>(R.id.adView)
        // The ad view's state follows the activity's lifecycle: resumed, paused, destroyed.
        assertEquals("resumed", ad.state)
        screen.pause()
        assertEquals("paused", ad.state)
        screen.stop().destroy()
        assertEquals("destroyed", ad.state)
    }

    @Test
    fun complaintsShowOneAtATimeOnTheResumedScreen() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val queue: ComplaintQueue = AppApplication.complaintQueue
        queue.addComplaint(R.string.needStorage, R.string.Warning, SmartAlertType.Warning)
        // Two complaints are queued, but only the first shows. Its title is drawn larger than its
        // message, and closing it brings up the second.
        queue.addComplaint(R.string.NoDelete, R.string.Sorry, SmartAlertType.Error)

        val title = viewsWithText(dialog()!!, main.getString(R.string.Warning)).single() as TextView
        assertTrue(title.textSize > (viewsWithText(dialog()!!, main.getString(R.string.needStorage)).single() as TextView).textSize)
        tapInDialog(main.getString(R.string.close))
        assertTrue(viewsWithText(dialog()!!, main.getString(R.string.NoDelete)).isNotEmpty())
    }
}
