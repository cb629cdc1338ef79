/*
 * Base activity for screens with a navigation drawer. A subclass calls setupDrawer with a layout
 * containing the toolbar, drawer_layout and nav_view ids, and from then on drawer item clicks, the
 * back button and the options menu are handled here. Each time the drawer begins settling, the
 * ad-removal control and the GDPR menu item are shown or hidden. That choice uses the ads-enabled
 * preference and a consent flag that a GdprHelper callback fills in. The class also builds a
 * silent results notification from the ModelManager scan statistics, passes the storage tree
 * picker result on, and applies the keep-screen-on preference on every resume.
 */
package com.valsara.picadup.activity

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.core.app.NotificationCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import app.ads.AdBaseActivity
import app.gdpr.GdprHelper
import app.lib.base.prefs.AppPrefsProvider
import app.dialogs.AboutDialogs
import app.dialogs.RatePrefs
import app.dialogs.redirectToStore
import app.digest.ModelManager
import com.google.android.material.navigation.NavigationView
import com.valsara.picadup.R
import com.valsara.picadup.application.AppApplication
import com.valsara.picadup.application.appApplication
import com.valsara.picadup.application.AppPreferencesKt.getAppPreferences
import com.valsara.picadup.application.StoragePermissionsKt.onTreePicked

abstract class DrawerActivity : AdBaseActivity(), NavigationView.OnNavigationItemSelectedListener {
    /**
     * Stays false until the GdprHelper callback in setupDrawer sets it, and while false the GDPR
     * menu item is hidden.
     */
    private var gdprConsentGiven = false

    /**
     * Get statistics.
     */
    val stats = ModelManager.getInstance(AppApplication.appContext)

    /*********************************************************
     *********************************************************
     * Drawer.
     *********************************************************
     *********************************************************/

    private fun rateApp() {
        redirectToStore { R.string.store_uri_g }
    }

    /**
     * Show the notification for the results.
     */
    fun showResultsNotification() {
        // getSystemService returns a nullable Any, so the is-check both smart-casts the result and
        // skips the whole notification when the service is missing.
        val service = getSystemService(Context.NOTIFICATION_SERVICE)
        if (service is NotificationManager) {
            // Generate notification text
            val resources = resources
            val totalSeconds = stats.scanDurationSeconds
            // For example, 125 seconds gives min 2 and sec 5; each count picks its own plural form
            // and is also passed as that form's format argument.
            val sec = totalSeconds % 60
            val min = totalSeconds / 60
            val photoCount = stats.scannedCount
            val imageCount = stats.groupContentCount
            val groupCount = stats.groupListSize
            // NotificationFormat must take five string arguments in this order: minutes, seconds,
            // photos analysed, images, groups.
            val notificationText = String.format(
                getString(R.string.NotificationFormat),
                resources.getQuantityString(R.plurals.minutes, min, min),
                resources.getQuantityString(R.plurals.seconds, sec, sec),
                resources.getQuantityString(R.plurals.photoAnalysed, photoCount, photoCount),
                resources.getQuantityString(R.plurals.images, imageCount, imageCount),
                resources.getQuantityString(R.plurals.groups, groupCount, groupCount)
            )

            // Generate a notification only if the service is available.
            val builder = NotificationCompat.Builder(this, "picadup.results")
            builder.setContentTitle(getString(R.string.app_name))
            builder.setContentText(notificationText)
            builder.setSmallIcon(R.mipmap.ic_launcher)
            val style = NotificationCompat.BigTextStyle()
            style.bigText(notificationText)
            builder.setStyle(style)
            // No vibration, no sound, no default effects and minimum priority keep the
            // notification quiet before Android O; from O on, the LOW importance of the channel
            // governs this instead.
            builder.setVibrate(null)
            builder.setPriority(NotificationCompat.PRIORITY_MIN)
            builder.setSound(null, 0)
            builder.setDefaults(0)
            builder.setAutoCancel(true)

            // For Oreo series we need to register the channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating a channel whose id already exists keeps the existing channel, so this
                // can safely run on every call.
                val channel = NotificationChannel("PICADUP_ID", "PicaDup results",
                    NotificationManager.IMPORTANCE_LOW)
                service.createNotificationChannel(channel)
                // This replaces the "picadup.results" id given to the builder, so on O and later
                // the notification goes to the channel registered just above.
                builder.setChannelId("PICADUP_ID") // Set it on the builder
            }

            // Show the notification
            try {
                // The launcher icon resource id also serves as the notification id, so a new
                // results notification replaces the previous one instead of stacking; any
                // exception from notify is swallowed.
                service.notify(R.mipmap.ic_launcher, builder.build())
            } catch (e: Exception) {
                // Ignored
            }
        }
    }

    /**
     * Called from child activity to set drawer layout stuff.
     */
    fun setupDrawer(layoutId: Int) {
        // This must come first, because the lookups below need the toolbar, drawer_layout and
        // nav_view views from this layout, and a missing drawer_layout or nav_view fails on the
        // calls that follow.
        setContentView(layoutId)

        // Set a Toolbar to replace the ActionBar.
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        // Setup the menu
        val drawerLayout = findViewById<DrawerLayout>(R.id.drawer_layout)
        val drawerToggle = ActionBarDrawerToggle(
            this,
            drawerLayout,
            toolbar,
            R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        )
        drawerLayout.addDrawerListener(drawerToggle)
        // syncState matches the toolbar's drawer icon to whether the drawer is currently open.
        drawerToggle.syncState()

        val navigationView = findViewById<NavigationView>(R.id.nav_view)
        navigationView.setNavigationItemSelectedListener(this)

        //----------------------------
        // Determine if GDPR dialog is useful
        //----------------------------
        GdprHelper(this) { helper, _, _ ->
            gdprConsentGiven = helper.canShowConsentDialog(true)
        }

        // This second listener runs alongside the toggle, so the menu contents are refreshed while
        // the drawer moves.
        drawerLayout.addDrawerListener(object : DrawerLayout.SimpleDrawerListener() {

            override fun onDrawerStateChanged(newState: Int) {
                // Only the settling state triggers the refresh, which happens as the drawer starts
                // animating after a drag or a programmatic open or close, so the values are
                // current when the menu comes into view.
                if (newState != DrawerLayout.STATE_SETTLING) return

                // Hide or show the GDPR menu
                val nav = findViewById<NavigationView>(R.id.nav_view) ?: return
                val remControl = findViewById<View>(R.id.removeAd)
                remControl?.run {
                    val app = application as AppApplication
                    // With ads enabled, the removeAd control is visible, and tapping it closes the
                    // drawer and starts the ad purchase; with ads disabled it is gone, so a
                    // listener set earlier cannot fire.
                    val show = AppPrefsProvider.getPrefs(app).adsEnabled
                    visibility = if (show) View.VISIBLE else View.GONE
                    if (show) {
                        setOnClickListener {
                            drawerLayout.closeDrawer(GravityCompat.START)
                            app.showAdPurchase()
                        }
                    }
                }
                // The GDPR item needs both conditions: consent can be shown and ads are enabled,
                // and both are read again on every settle.
                nav.menu.findItem(R.id.nav_gdpr).isVisible =
                    gdprConsentGiven && AppPrefsProvider.getPrefs(application as AppApplication).adsEnabled
            }
        })
    }

    /**
     * Handle menu selection.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Handle navigation view item clicks here.
        when (item.itemId) {
            R.id.nav_stat -> {
                val intent = Intent(this, StatActivity::class.java)
                startActivity(intent)
            }
            R.id.nav_setting -> {
                val intent = Intent(this, SettingsActivity::class.java)
                startActivity(intent)
            }
            // Each tap creates a new GdprHelper, and the consent dialog opens from its callback.
            R.id.nav_gdpr ->
                GdprHelper(this) { helper, _, _ ->
                    helper.showConsentDialog()
                }
            R.id.nav_about -> {
                val version = getString(R.string.app_version)
                AboutDialogs.showAboutVersion(this, version, 2015, R.string.PrivacyURL)
            }
            R.id.nav_rate -> rateApp()
            R.id.nav_share -> {
                val sendIntent = Intent().apply {
                    action = Intent.ACTION_SEND
                    putExtra(Intent.EXTRA_TEXT, getString(R.string.thisAppRocks))
                    type = "text/plain"
                }
                startActivity(sendIntent)
            }
        }

        // This runs for every item, including ids not matched above, and returning true marks the
        // tapped item as selected.
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer.closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * Back closes an open drawer first; the default back handling runs only when the drawer is
     * already closed.
     */
    override fun onBackPressed() {
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        if (drawer.isDrawerOpen(GravityCompat.START))
            drawer.closeDrawer(GravityCompat.START)
        else
            super.onBackPressed()
    }

    /*********************************************************
     *********************************************************
     * Extended Activity Stuff.
     *********************************************************
     *********************************************************/

    /**
     * Show the advert if requested.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        return when (item.itemId) {
            R.id.action_ads -> {
                appApplication.showAdPurchase()
                true
            }
            R.id.action_rate -> {
                rateApp()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // A false result from the superclass means the menu should not be shown, so it is returned
        // without changes.
        if (super.onPrepareOptionsMenu(menu) == false) return false

        menu.let {
            val adItem = it.findItem(R.id.action_ads)
            adItem?.run {
                // Both items are re-evaluated each time the menu is prepared: the ad purchase item
                // shows only while ads are enabled, and the rate item is hidden once the app is
                // marked as rated.
                isVisible = AppPrefsProvider.getPrefs(this@DrawerActivity).adsEnabled
            }

            val rateItem = it.findItem(R.id.action_rate)
            rateItem?.run {
                isVisible = !RatePrefs.INSTANCE.isRated(this@DrawerActivity)
            }
        }
        return true
    }

    /**
     * The storage tree picker that deleting on a memory card opens answers here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only results for request code 316 go to onTreePicked; all results still reach the
        // superclass first.
        if (requestCode == 316) onTreePicked(this, resultCode, data)
    }

    /**
     * Set the "keep screen on flag" for activity only when the
     * flag has been set in the configuration.
     */
    override fun onResume() {
        super.onResume()

        // The flag is also cleared explicitly, so turning the setting off takes effect on the next
        // resume of an activity that is already running.
        if ( getAppPreferences(this).isKeepScreenOn )
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
