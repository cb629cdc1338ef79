/*
 * Shows the main screen. It wires the folder-select, scan and show-results buttons and renders the
 * scan held by the stats model through LiveData observers. onState enables the buttons, resets or
 * clears the carousel of digested images, opens the results screen when analysing gives way to
 * matching, and calls showResultsNotification when done. Once per process it also records a run
 * and may ask for a rating.
 */
package com.valsara.picadup.activity

import android.app.ActivityOptions
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import app.dialogs.getStoreUri
import app.dialogs.showRatingDialogU
import app.digest.ModelManager.ScanState
import app.livedata.NonNullObserver
import com.norrifen.folderselection.activity.FolderSelectionActivity
import com.valsara.picadup.R
import com.valsara.picadup.activity.widget.ImageCarousel
import com.valsara.picadup.application.AppPreferencesKt.getAppPreferences
import com.valsara.picadup.application.RatePreferencesKt.getRatePreferences
import java.io.File
import java.text.DateFormat

/**
 * The main screen: choose the folders, start a scan and follow it. When the matching starts the results
 * screen takes over; after a scan that found groups its date shows, with a button to the stored results.
 */
class MainActivity : BaseTaskActivity() {
    private lateinit var scanButton: Button
    private lateinit var selectButton: Button
    private lateinit var scanDir: TextView
    private lateinit var carousel: ImageCarousel
    private lateinit var scanCounts: TextView
    private lateinit var scanDate: TextView
    private lateinit var showResults: Button
    private var lastState: ScanState? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupDrawer(R.layout.main_activity)
        initAdView()
        scanButton = findViewById(R.id.scan)
        selectButton = findViewById(R.id.selectFolders)
        scanDir = findViewById(R.id.scanDir)
        carousel = findViewById(R.id.carousel)
        scanCounts = findViewById(R.id.scanCounts)
        scanDate = findViewById(R.id.scanDate)
        showResults = findViewById(R.id.showResults)

        selectButton.setOnClickListener {
            val intent = Intent(this, FolderSelectionActivity::class.java)
            // The hidden-files preference is read at click time, so a change applies to the next
            // selection.
            startActivity(intent.putExtra("ScanHidden", getAppPreferences(this).isScanHidden))
        }
        scanButton.setOnClickListener { stats.startScan() }
        showResults.setOnClickListener { openResults() }

        // LiveData sends the current value when the screen becomes active, so a recreated screen
        // shows the running state again.
        stats.state.observe(this) { onState(it) }
        stats.scanDir.observe(this, NonNullObserver<File> { scanDir.text = it.path })
        stats.digest.observe(this, NonNullObserver<File> { carousel.enqueueBitmap(it) })
        stats.progress.observe(this) { showCounts() }
        // The stored scan date is refreshed before its observer is attached.
        stats.updateScanDate()
        stats.scanDate.observe(this) { date ->
            scanDate.text = date?.let { getString(R.string.lastScan, DateFormat.getDateTimeInstance().format(it)) }
            // With no date, there are no earlier results to open, so the button is hidden.
            showResults.visibility = if (date == null) View.GONE else View.VISIBLE
        }

        // runCounted lives in the companion, so it survives new instances of this screen but
        // starts again at false in a new process.
        if (!runCounted) {
            runCounted = true
            val rating = getRatePreferences(this)
            rating.recordRun()
            val storeUri = getStoreUri { R.string.store_uri_g }
            // No prompt appears when no store URI is available. The empty lambda ignores the
            // dialog's outcome.
            if (storeUri != null && rating.shouldPromptRate()) showRatingDialogU(storeUri) {}
        }
    }

    private fun onState(state: ScanState) {
        // The buttons follow stats.isRunning, not the state argument.
        val running = stats.isRunning
        scanButton.isEnabled = !running
        selectButton.isEnabled = !running
        // Rebuilding the options menu lets its items follow the new state.
        invalidateOptionsMenu()
        when (state) {
            ScanState.Scanning -> {
                carousel.reset()
                showResults.visibility = View.GONE
            }
            // Only the step from Analysing to Matching opens the results. A screen created while
            // already Matching has a null lastState and stays.
            ScanState.Matching -> if (lastState == ScanState.Analysing) openResults()
            ScanState.Done -> showResultsNotification()
            // Any other state changes only the buttons and the counts.
            ScanState.Waiting, ScanState.Cancelled -> carousel.clear()
            else -> Unit
        }
        lastState = state
        showCounts()
    }

    private fun showCounts() {
        // progress.value may still be null before the first update, and it is passed to the format
        // as it is.
        scanCounts.text = getString(R.string.scanCounts, stats.scannedCount, stats.digestCount, stats.matchCount, stats.progress.value)
    }

    private fun openResults() {
        val options = ActivityOptions.makeCustomAnimation(this, R.anim.slide_in_right, R.anim.slide_out_left)
        startActivity(Intent(this, ResultActivity::class.java), options.toBundle())
        // finish removes this screen, so back from the results does not return here.
        finish()
    }

    /**
     * runCounted counts one run per process, however often this screen is made again.
     */
    private companion object {
        /** One run of the app is counted, however often this screen is made again. */
        var runCounted = false
    }
}
