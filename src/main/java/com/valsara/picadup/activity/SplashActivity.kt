package com.valsara.picadup.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import app.gdpr.GdprHelper
import app.permission.RequestPermissionFragment
import app.digest.core.ViewIds
import com.valsara.picadup.R
import com.norrifen.smartalert.SmartAlertType
import com.norrifen.smartalert.SmartAlertDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Flow: the storage permission view shows until access is granted, then GDPR consent is asked,
 * then MainActivity opens after a 2 second delay.
 */
class SplashActivity : AppCompatActivity(), RequestPermissionFragment.PermissionCallback {

    // Permission request.
    private lateinit var storagePermission: RequestPermissionFragment

    /**
     * Non-null only while the delayed launch is pending; onBackPressed uses this to skip the wait.
     */
    private var splashJob: Job? = null

    /**
     * Ask for GDPR consent when needed, then start the delayed launch.
     */
    private fun askConsent() {
        GdprHelper(this) { helper, _, _ ->
            if (helper.canShowConsentDialog(false))
                helper.showConsentDialog {
                    // Launch continues only if consent no longer needs asking after the dialog
                    // closes; otherwise the splash stays open.
                    if (!helper.canShowConsentDialog(false))
                        delayStarting()
                }
            else
                delayStarting()
        }
    }

    /**
     * Update the permission view based on current permission.
     */
    private fun updatePermissionView() {
        // Runs on every resume, so returning from the system permission screen re-checks the grant
        // and moves on.
        if (storagePermission.arePermissionsGranted()) {
            // Set storage permission view as gone
            val layoutPerm = findViewById<LinearLayout>(ViewIds.permsStorage)
            layoutPerm.visibility = View.GONE

            askConsent()
        } else {
            // Show the permission request view
            val layoutPerm = findViewById<LinearLayout>(ViewIds.permsStorage)
            layoutPerm.visibility = View.VISIBLE
            findViewById<Button>(ViewIds.grantButton).setOnClickListener {
                storagePermission.requestPermissions()
            }
        }
    }

    private fun delayStarting() {
        // A wait already pending is replaced, so the main screen opens once.
        splashJob?.cancel()
        splashJob = GlobalScope.launch(Dispatchers.Main.immediate) {
            // 2000 ms is the splash time; a back press while this waits skips it.
            delay(2000)
            goToMainActivity()
        }
    }

    private fun goToMainActivity() {
        // Clearing the job first means a later back press finds null and cannot start MainActivity
        // a second time.
        splashJob?.cancel()
        splashJob = null
        startActivity(Intent(this, com.valsara.picadup.activity.MainActivity::class.java))
        finish()
    }

    override fun onPermissionResult(requestCode: Int, resultCode: Int) {
        when(requestCode) {
            // 313 must match the request code passed to attachStorageFragment in onCreate.
            313 -> {
                // Storage permission: granted goes on through consent and the wait. After the system's
                // request screen, the resume that follows does that.
                if (resultCode == 1) {
                    if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
                        updatePermissionView()
                } else {
                    val md = SmartAlertDialog(this, SmartAlertType.Error, true, true).apply {
                        setTitleText(getString(R.string.Sorry))
                        setMessageText(R.string.ExitHelp)
                        setButton(R.string.Exit)
                        setTimeout(5000)
                        // Calls the base class handler, because this class's override never leaves
                        // the splash.
                        setOnClose { super@SplashActivity.onBackPressed() }
                    }
                    md.show()
                }
            }
        }
    }

    /**
     * Skip the splash delay when back button is pressed.
     */
    override fun onBackPressed() {
        // If the delayed start is pending, go to the main activity now.
        if (splashJob != null) {
            goToMainActivity()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before the content view is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        requestWindowFeature(Window.FEATURE_ACTION_BAR)
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()

        setContentView(R.layout.splash_activity)

        val grantTexts = arrayOf(
            getString(R.string.WritePermissionTitle),
            getString(R.string.WritePermissionHelp),
            getString(R.string.Next)
        )
        val denyTexts = arrayOf(
            getString(R.string.WritePermissionTitle),
            getString(R.string.needStorage),
            getString(R.string.close)
        )
        storagePermission = RequestPermissionFragment.attachStorageFragment(this,
            313, grantTexts, denyTexts)
    }

    /**
     * Update permissions view each time the activity is resumed.
     */
    override fun onResume() {
        super.onResume()
        updatePermissionView()
    }

    /**
     * The pending wait stops while the splash is away; the next resume starts it again.
     */
    override fun onPause() {
        splashJob?.cancel()
        splashJob = null
        super.onPause()
    }
}
