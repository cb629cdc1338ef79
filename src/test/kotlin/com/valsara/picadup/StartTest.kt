/*
 * Tests the splash screen under Robolectric, from the storage permission request to the start of
 * the main screen. setUp resets the app, gives it a primary storage and tells the consent library
 * that the user is outside the region, so the consent dialog appears only in tests that switch
 * this back on. answerPermission plays the system's answer to the last permission request. The
 * tests check the consent dialog and the saved choice, the delayed start of the main screen and
 * its deferral while the splash is stopped, the exit path after denial, and back skipping the
 * wait.
 */
package com.valsara.picadup

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.norrifen.ads.add.AdConsentSettings
import com.valsara.picadup.TestDevice.context
import com.valsara.picadup.TestDevice.dialog
import com.valsara.picadup.TestDevice.tapInDialog
import com.valsara.picadup.TestDevice.viewsWithText
import com.valsara.picadup.activity.MainActivity
import com.valsara.picadup.activity.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * The read and write storage permissions, which the grant button must request in this order.
     */
    private val storage = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    @Before
    fun setUp() {
        TestDevice.resetApp()
        TestDevice.primaryStorage()
        ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown = false
    }

    private fun answerPermission(splash: SplashActivity, result: Int) {
        // The request the splash made last; its code and permissions are echoed back as-is.
        val request = shadowOf(splash).lastRequestedPermission
        // On grant, the shadow context is granted the permissions too, so later permission checks
        // in the splash agree with the result.
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(context).grantPermissions(*request.requestedPermissions)
        // Every requested permission gets the same result.
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result })
        // Runs whatever the splash posted in response to the result.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun allowingStorageAsksConsentThenOpensTheMainScreen() {
        ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown = true
        ConsentInformation.getInstance(context).setConsentStatus(ConsentStatus.UNKNOWN)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Without the permission, the storage explanation is visible.
        assertEquals(View.VISIBLE, splash.findViewById<View>(R.id.permsStorage).visibility)

        splash.findViewById<View>(R.id.grantButton).performClick()
        assertEquals(storage.toList(), shadowOf(splash).lastRequestedPermission.requestedPermissions.toList())
        answerPermission(splash, PackageManager.PERMISSION_GRANTED)
        // After the grant nothing starts yet, because the consent dialog comes first.
        assertNull(TestDevice.startedScreen(splash))

        tapInDialog(splash.getString(R.string.consentPersonalized))
        // The main screen starts only after a delay, so two seconds of looper time are run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(MainActivity::class.java.name, TestDevice.startedScreen(splash))
        assertTrue(splash.isFinishing)
    }

    @Test
    fun leavingDuringTheWaitOpensTheMainScreenOnlyOnReturn() {
        shadowOf(context).grantPermissions(*storage)
        val controller = Robolectric.buildActivity(SplashActivity::class.java).setup()
        // One second into the wait the splash is stopped, and three more seconds pass while it is
        // away.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        controller.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // Nothing may start while the splash is stopped.
        assertNull(TestDevice.startedScreen(controller.get()))

        controller.restart().resume()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // Drains every started activity: after the return, the main screen must have been started
        // exactly once.
        assertEquals(listOf(MainActivity::class.java.name), generateSequence { shadowOf(controller.get()).nextStartedActivity }.map { it.component!!.className }.toList())
    }

    @Test
    fun denialForGoodShowsSorryThenExits() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        splash.findViewById<View>(R.id.grantButton).performClick()
        // A denial leads to the needStorage dialog, then the exit help, and the splash finishes
        // without starting anything.
        answerPermission(splash, PackageManager.PERMISSION_DENIED)

        assertTrue(viewsWithText(dialog()!!, splash.getString(R.string.needStorage)).isNotEmpty())
        tapInDialog(splash.getString(R.string.close))
        assertTrue(viewsWithText(dialog()!!, splash.getString(R.string.ExitHelp)).isNotEmpty())
        tapInDialog(splash.getString(R.string.Exit))
        assertTrue(splash.isFinishing)
        assertNull(TestDevice.startedScreen(splash))
    }

    @Test
    fun consentChoiceIsSavedThenTheMainScreenOpens() {
        shadowOf(context).grantPermissions(*storage)
        ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown = true
        // Each consent button is paired with the status string it must save.
        for ((button, status) in listOf(R.string.consentPersonalized to "PERSONALIZED", R.string.consentNonPersonalized to "NON_PERSONALIZED")) {
            // Both the saved status and the library's status are reset each round, so the dialog
            // shows again.
            AdConsentSettings.saveStatus(context, AdConsentSettings.unknownStatus())
            ConsentInformation.getInstance(context).setConsentStatus(ConsentStatus.UNKNOWN)
            val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            // The permission is already granted, so the storage explanation is hidden.
            assertEquals(View.GONE, splash.findViewById<View>(R.id.permsStorage).visibility)

            tapInDialog(splash.getString(button))
            assertEquals(status, AdConsentSettings.loadStatus(context))
            // The dialog closes once a choice is made.
            assertNull(dialog())
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            assertEquals(MainActivity::class.java.name, TestDevice.startedScreen(splash))
        }
    }

    @Test
    fun withoutConsentToAskBackSkipsTheWait() {
        shadowOf(context).grantPermissions(*storage)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // With no consent to ask for, no dialog appears, and the delay keeps the main screen from
        // starting yet.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(dialog())
        assertNull(TestDevice.startedScreen(splash))

        // Back during the wait starts the main screen at once.
        splash.onBackPressed()
        assertEquals(MainActivity::class.java.name, TestDevice.startedScreen(splash))
    }
}
