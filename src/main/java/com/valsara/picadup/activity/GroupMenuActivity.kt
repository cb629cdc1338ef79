/*
 * Serves as the base for screens that act on one image group. It looks up the group named by the
 * "GroupId" extra, inflates the group menu, and routes the menu actions to the model manager or to
 * a DeleteController. Subclasses read the group through currentGroup and must check it for null
 * before using it.
 */
package com.valsara.picadup.activity

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import app.ads.AdBaseActivity
import app.lib.base.prefs.AppPrefsProvider
import app.taskfragment.TaskFragment
import app.digest.ImageGroup
import app.digest.getModelManager
import com.valsara.picadup.R
import com.valsara.picadup.activity.delete.DeleteController
import com.valsara.picadup.application.AppApplication

/**
 * GroupActivity: manage an image group.
 */
abstract class GroupMenuActivity : AdBaseActivity() {
    /**
     * Set in onCreate; the delete action depends on it being non-null.
     */
    private var taskFragment: TaskFragment? = null

    /**
     * The group reference.
     */
    private var group: ImageGroup? = null

    /**
     * Construct the activity.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        taskFragment = TaskFragment.getOrCreate(this, "GroupActivity.taskFragment")
        // A missing "GroupId" extra gives -1. When no group is found, the screen shows a toast and
        // exits.
        val id = intent.getIntExtra("GroupId", -1)
        group = getModelManager().findGroupById(id)

        // If group not found.
        if (group == null) {
            // super.onBackPressed runs the base class's back handling, skipping any onBackPressed
            // override in subclasses such as GroupActivity.
            Toast.makeText(this, R.string.NoMoreGroup, Toast.LENGTH_LONG).show()
            // onCreate still returns normally here, so group stays null and the menu actions must
            // handle that.
            super.onBackPressed()
        }
    }

    /**
     * This is null when the lookup in onCreate found nothing.
     */
    protected val currentGroup: ImageGroup? get() = group

    /**
     * Generate option menu.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_group, menu)
        return true
    }

    /**
     * Handle selecting menu item.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.actionUnmark -> {
                // Menu actions on a missing group do nothing and still count as handled.
                val group = this.group ?: return true
                // Unmark and auto-mark act on the whole group through the manager, with no
                // confirmation.
                getModelManager().unmarkU(group)
                true
            }
            R.id.actionAutoMark -> {
                val group = this.group ?: return true
                getModelManager().autoMarkU(group)
                true
            }
            R.id.actionDelete -> {
                val group = this.group ?: return true

                // Delete runs only when the group has a selection; otherwise the item does
                // nothing.
                if (group.hasSelected()) {
                    val modelManager = getModelManager()
                    val deleteController = DeleteController(this, modelManager, taskFragment!!)
                    deleteController.deleteGroup(group)
                }
                true
            }
            // The cast throws ClassCastException unless the application object is an
            // AppApplication.
            R.id.action_ads -> {
                (application as AppApplication).showAdPurchase()
                true
            }
            android.R.id.home -> {
                // The up arrow behaves exactly like back.
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Check if ad menu should really be shown or not.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val adItem = menu.findItem(R.id.action_ads)
        // A menu without action_ads is left unchanged. Otherwise the item shows only while the
        // prefs say ads are on, rechecked each time the menu is prepared.
        adItem?.run {
            isVisible = AppPrefsProvider.getPrefs(this@GroupMenuActivity).adsEnabled
        }
        return true
    }
}
