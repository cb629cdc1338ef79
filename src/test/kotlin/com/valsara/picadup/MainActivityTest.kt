/*
 * Tests MainActivity under Robolectric, with every test starting from a freshly reset app. Each
 * test's storage has a DCIM folder holding a photo, a half-size copy of it and one unrelated
 * picture. The first test follows a scan from the main screen to the results and back, and then
 * through a restart that rebuilds only the model manager. The other tests drive the options menu,
 * check the extras given to folder selection and the run counting behind the rating dialog, and
 * check the keep-screen-on preference and how a tree-picker result is handled.
 */
package com.valsara.picadup

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import app.digest.ModelManager
import app.digest.ModelManager.ScanState
import app.filetree.FolderModelKt.folderModel
import app.storage.TreePickerDialog
import com.norrifen.folderselection.activity.FolderSelectionActivity
import com.valsara.picadup.TestDevice.context
import com.valsara.picadup.TestDevice.waitFor
import com.valsara.picadup.activity.MainActivity
import com.valsara.picadup.activity.ResultActivity
import com.valsara.picadup.application.AppApplication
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.fakes.RoboMenu
import org.robolectric.fakes.RoboMenuItem
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    /**
     * DCIM folder on the primary storage that setUp creates; the storage is a new temporary folder
     * for each test, so the path differs from test to test.
     */
    private lateinit var pictures: File

    @Before
    fun setUp() {
        // Must run before anything below, so that the folder model and storage singletons are
        // built against this test's application and not a previous one.
        TestDevice.resetApp()
        pictures = File(TestDevice.primaryStorage(), "DCIM")
        val photo = TestDevice.photo(1)
        TestDevice.save(photo, File(pictures, "photo.jpg"))
        // The half-size copy is what the scan must group with photo.jpg; together with other.jpg
        // it gives the "3 found" expected later.
        TestDevice.save(TestDevice.halfSize(photo), File(pictures, "copy.jpg"))
        TestDevice.save(TestDevice.photo(2), File(pictures, "other.jpg"))
        // Sets the folder model's selection before any screen reads it, so every test scans from
        // the same state.
        folderModel(context).selectAll(false)
    }

    /**
     * Reads a TextView's current text as a String.
     */
    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun scanFromTheMainScreenReachesTheResultsAndTheirDate() {
        // The controller is kept so the lifecycle can be driven to destroy before the results
        // screen opens.
        val mainScreen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = mainScreen.get()
        main.findViewById<View>(R.id.scan).performClick()
        // The button is disabled right after the click, so the scan is known to have started
        // before the screen finishes itself.
        assertFalse(main.findViewById<View>(R.id.scan).isEnabled)
        // The main screen finishes once it has started the results screen; waitFor keeps the main
        // looper running until then.
        waitFor { main.isFinishing }
        assertEquals(ResultActivity::class.java.name, TestDevice.startedScreen(main))
        // The scanned directory shown is the storage root, which is the parent of DCIM.
        assertTrue(text(main, R.id.scanDir).startsWith(pictures.parent!!))
        assertTrue(text(main, R.id.scanCounts).startsWith("3 found, 3 analysed"))
        // The main screen is destroyed first, so only the results screen is left observing the
        // manager.
        mainScreen.pause().stop().destroy()

        val results = Robolectric.buildActivity(ResultActivity::class.java).setup().get()
        val manager = ModelManager.getInstance(context)
        // The group list and the notification are checked only after the manager is back to
        // Waiting and no longer running.
        waitFor { manager.state.value == ScanState.Waiting && !manager.isRunning }
        // One group is expected: the photo with its half-size copy. other.jpg matches nothing.
        assertEquals(1, results.findViewById<RecyclerView>(R.id.groupList).adapter!!.itemCount)
        // The finished scan posts exactly one notification.
        assertEquals(1, shadowOf(context.getSystemService(NotificationManager::class.java)).size())

        // Back from the results must start the main screen again.
        results.onBackPressed()
        assertEquals(MainActivity::class.java.name, TestDevice.startedScreen(results))
        // A newly created main screen shows the show-results button while groups exist.
        assertTrue(Robolectric.buildActivity(MainActivity::class.java).setup().get().findViewById<View>(R.id.showResults).isShown)
        // Drops only the model manager. The new instance has to restore its groups and scan date
        // from what was stored, while the other singletons stay as they are.
        TestDevice.resetApp(listOf(ModelManager.Factory))
        val restarted = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The restore completes asynchronously, so the button is waited for rather than checked at
        // once.
        waitFor { restarted.findViewById<View>(R.id.showResults).isShown }
        assertTrue(text(restarted, R.id.scanDate).isNotEmpty())
        restarted.findViewById<View>(R.id.showResults).performClick()
        assertEquals(ResultActivity::class.java.name, TestDevice.startedScreen(restarted))
    }

    @Test
    fun menuCancelsTheScanAndClearsTheCacheOnlyWhenIdle() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val menu = RoboMenu(main)
        // The menu has to be created before onPrepareOptionsMenu can enable or disable its items.
        main.onCreateOptionsMenu(menu)
        val manager = ModelManager.getInstance(context)
        // The scan is started on the manager directly. While it runs, clearing the cache must be
        // unavailable.
        manager.startScan()
        main.onPrepareOptionsMenu(menu)
        assertFalse(menu.findItem(R.id.actionClear).isEnabled)
        // Cancelling from the menu takes effect synchronously: the state is Waiting and the
        // manager stops running right after the call.
        main.onOptionsItemSelected(RoboMenuItem(R.id.actionCancel))
        assertEquals(ScanState.Waiting, manager.state.value)
        assertFalse(manager.isRunning)

        // A digest file placed by hand in the app data dir stands for cached scan data. Once idle,
        // the clear action must delete it.
        val cached = File(AppApplication.appDataDir, "some/photo.jpg.dgst").apply { parentFile!!.mkdirs(); writeText("digest") }
        main.onPrepareOptionsMenu(menu)
        assertTrue(menu.findItem(R.id.actionClear).isEnabled)
        main.onOptionsItemSelected(RoboMenuItem(R.id.actionClear))
        // The clear runs in the background, so the test waits until the file is gone.
        waitFor { !cached.exists() }
    }

    @Test
    fun folderSelectionGetsTheHiddenFoldersSetting() {
        // The preference is committed before the activity is created, so the activity reads the
        // new value.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(context.getString(R.string.prefScanHiddenFoldersKey), true).commit()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.selectFolders).performClick()
        val started = shadowOf(main).nextStartedActivity
        assertEquals(FolderSelectionActivity::class.java.name, started.component!!.className)
        // The hidden-folders setting reaches folder selection as the "ScanHidden" boolean extra.
        // It defaults to false, so the assertion proves the value was passed.
        assertTrue(started.getBooleanExtra("ScanHidden", false))
    }

    @Test
    fun eachRunIsCountedOnceAndARatingIsAskedWhenDue() {
        // runCounted is a static field, so it outlives one test's activities. Resetting it to
        // false by reflection lets the next MainActivity count a run.
        MainActivity::class.java.getDeclaredField("runCounted").apply { isAccessible = true }.set(null, false)
        // One day in milliseconds.
        val day = 86_400_000L
        // Run count 9, last ask 40 days ago and first run 10 days ago. One more counted run brings
        // the count to 10.
        context.getSharedPreferences("rating", 0).edit().putInt("runCount", 9)
            .putLong("lastAsk", System.currentTimeMillis() - 40 * day).putLong("firstRun", System.currentTimeMillis() - 10 * day).commit()
        // Makes the store intent resolve to an activity on the test device, so the rating dialog
        // has a store to send the user to.
        val store = Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.store_uri_g)))
        shadowOf(context.packageManager).addResolveInfoForIntent(store, android.content.pm.ResolveInfo().apply {
            activityInfo = android.content.pm.ActivityInfo().apply { packageName = "store"; name = "Store" }
        })

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A second MainActivity is created in the same run. The count must still be 10, not 11.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(10, getRatePreferences(context).runCount)
        assertTrue(TestDevice.viewsWithText(TestDevice.dialog()!!, main.getString(R.string.rateTitle)).isNotEmpty())
    }

    @Test
    fun settingsKeepTheScreenOnAndThePickerAnswerIsKept() {
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = screen.get()
        // Keep-screen-on is set by default.
        assertTrue(main.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(context.getString(R.string.prefScreenSaverKey), false).commit()
        // The preference is re-read on resume. After pause and resume the flag must be cleared.
        screen.pause().resume()
        assertTrue(main.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON == 0)

        // A pending tree picker is registered with request code 316. The result delivered below
        // uses the same code, so it is routed to this picker.
        AppApplication.treePicker = TreePickerDialog(main, 316, pictures.path, true, "", "", "")
        val tree = Uri.parse("content://com.android.externalstorage.documents/tree/1234-5678%3A")
        // Delivers a granted document-tree URI as the picker's answer.
        shadowOf(main).callOnActivityResult(316, Activity.RESULT_OK, Intent().setData(tree))
        // Handling the answer clears the pending picker and persists the URI permission, so the
        // grant survives later app starts.
        assertNull(AppApplication.treePicker)
        assertEquals(listOf(tree), context.contentResolver.persistedUriPermissions.map { it.uri })
    }
}
