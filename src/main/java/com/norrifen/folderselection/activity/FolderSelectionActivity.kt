/*
 * Hosts a folder picker whose single DirectoryFragment holds the browsing state. Back, the home
 * arrow and the confirm button first try to move the fragment up a level or save its selection.
 * They then close the screen with a result code: canceled from back, OK from confirm. The
 * hidden-folder flag is read from the launching intent and handed to the fragment during creation.
 */
package com.norrifen.folderselection.activity

import android.app.Activity
import android.os.Bundle
import android.view.MenuItem
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import app.resources.ResourceIds
import app.lib.folders.ViewIds
import com.norrifen.folderselection.activity.fragments.DirectoryFragment

class FolderSelectionActivity : AppCompatActivity(), DirectoryFragment.DirectoryHost {

    var scanHidden = false
        private set

    /**
     * Looks the fragment up on every access instead of caching it, so it always matches what the
     * fragment manager holds; a missing or wrong fragment throws.
     */
    override val directoryFragment: DirectoryFragment
        get() {
            val fragment = supportFragmentManager.findFragmentById(ViewIds.directoryContainer)
            if (fragment is DirectoryFragment) {
                return fragment
            } else {
                throw AssertionError("BUG: No Fragment")
            }
        }

    override fun onBackPressed() {
        // navigateUp returns false only at the root. Only then does back save the selection and
        // finish with a canceled result; elsewhere it just moves one level up.
        if (!directoryFragment.navigateUp()) {
            directoryFragment.saveSelection()
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(ResourceIds.activityFolderSelection)

        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)

        val intent = intent
        if (intent != null) {
            // A missing intent or extra leaves hidden folders excluded.
            scanHidden = intent.getBooleanExtra("ScanHidden", false)
        }

        val rootFolder = supportFragmentManager.findFragmentById(ViewIds.directoryContainer) as DirectoryFragment
        // Overwrites the value the fragment copied from this activity in onAttach with the flag
        // just read from the intent.
        rootFolder.scanHidden = scanHidden

        val confirmButton = findViewById<Button>(ViewIds.confirmButton)
        confirmButton.setOnClickListener {
            // Saves before finishing so the OK result covers the folder on screen too.
            val fragment = directoryFragment
            fragment.saveSelection()
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // At the root this falls through to onBackPressed, which closes the screen with a
                // canceled result.
                if (!directoryFragment.navigateUp()) {
                    onBackPressed()
                }
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }
}
