/*
 * Sets up process-wide values when the application starts and keeps them in a companion object.
 * These are the external files directory, the display size, the accent color, a weak handle to the
 * application context, the open tree picker and a complaint queue. Every lateinit value here is
 * set in onCreate, so reading one earlier throws.
 */
package com.valsara.picadup.application

import android.content.Context
import android.graphics.Point
import android.view.WindowManager
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import app.complaints.ComplaintQueue
import app.lib.base.prefs.AppPrefsProvider
import app.lib.base.prefs.PrefsApplication
import app.dialogs.RatePrefs
import app.storage.TreePickerDialog
import app.warmup.WarmupKt.warmUp
import com.valsara.picadup.R
import java.io.File
import java.lang.ref.WeakReference

class AppApplication : PrefsApplication() {

    /**
     * Passing null, the default, removes the change callback from the shared prefs provider.
     */
    fun setPrefsCallback(callback: ((Boolean) -> Unit)? = null) {
        AppPrefsProvider.of(this).onChange = callback
    }


    override fun onCreate() {
        super.onCreate()

        APP_CONTEXT = WeakReference(applicationContext)

        // Startup fails when external storage is unavailable rather than leaving appDataDir
        // uninitialised.
        appDataDir = applicationContext.getExternalFilesDir(null) ?: throw Exception("Storage is not currently available")

        RatePrefs.INSTANCE.setFirstUse(this)

        val wm: WindowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        screenSize = Point()
        // Read once at startup and kept for the life of the process.
        wm.defaultDisplay.getSize(screenSize)
        accentColor = ContextCompat.getColor(this, R.color.colorAccent)

        warmUp()

        complaintQueue = ComplaintQueue(this)
        // Registered for activity lifecycle events so it can show complaints on the resumed
        // screen.
        registerActivityLifecycleCallbacks(complaintQueue)
    }

    companion object {

        lateinit var appDataDir: File
        private set

        lateinit var screenSize: Point
        private set

        @ColorInt
        var accentColor: Int = 0
        private set

        /**
         * Held weakly; appContext throws if the reference is cleared, and reading it before
         * onCreate fails as an uninitialised lateinit.
         */
        private lateinit var APP_CONTEXT: WeakReference<Context>

        val appContext: Context
            get() {
                val appContextRef = APP_CONTEXT
                return appContextRef.get() ?: throw IllegalStateException("BUG: No application context!")
            }

        /** The storage tree picker on show; one at a time. */
        var treePicker: TreePickerDialog? = null

        /** Complaints added to it show one at a time on the resumed screen. */
        lateinit var complaintQueue: ComplaintQueue
        private set

    }

}
