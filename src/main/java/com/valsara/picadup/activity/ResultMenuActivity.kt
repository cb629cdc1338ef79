/*
 * Adds the result options menu (delete, auto-mark, unmark, cancel) on top of the drawer activity
 * and dispatches each action to stats. Auto-mark and unmark run as background tasks on a
 * TaskFragment looked up in onCreate, so onCreate must run before any menu action. Delete goes
 * through DeleteController with that same fragment. Cancel is enabled only while stats reports
 * that it is running.
 */
package com.valsara.picadup.activity

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import app.digest.ModelManager
import app.taskfragment.Task
import app.taskfragment.TaskFragment
import com.valsara.picadup.R
import com.valsara.picadup.activity.delete.DeleteController

abstract class ResultMenuActivity : DrawerActivity() {

	private lateinit var taskFragment: TaskFragment

	/**
	 * Background task that runs autoMarkAllT with the executing fragment and returns no result;
	 * UnmarkTask below does the same with unmarkAllT.
	 */
	private class AutoMarkTask(private val model: ModelManager) : Task<Void?>() {
		override suspend fun doInBackgroundT(fragment: TaskFragment): Void? {
			model.autoMarkAllT(fragment)
			return null
		}
	}

	private class UnmarkTask(private val model: ModelManager) : Task<Void?>() {
		override suspend fun doInBackgroundT(fragment: TaskFragment): Void? {
			model.unmarkAllT(fragment)
			return null
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// The tag is fixed so that getOrCreate can return the same fragment whenever this
		// activity is created again.
		taskFragment = TaskFragment.getOrCreate(this, "ResultActivity.taskFragment")
	}

	override fun onCreateOptionsMenu(menu: Menu): Boolean {
		// When the superclass declines to show a menu, nothing is inflated and false is passed on.
		if (!super.onCreateOptionsMenu(menu))
			return false
		menuInflater.inflate(R.menu.menu_result, menu)
		return true
	}

	protected fun confirmDelete() {
		// With nothing selected, no delete flow starts.
		if (stats.selectedCount == 0)
			return
		DeleteController(this, stats, taskFragment).deleteAll()
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		when (item.itemId) {
			R.id.actionDelete -> {
				confirmDelete()
				return true
			}
			R.id.actionAutoMark -> {
				taskFragment.setPaused(false)
				taskFragment.execute(null, getString(R.string.WaitMark), 1, AutoMarkTask(stats))
				return true
			}
			R.id.actionUnmark -> {
				taskFragment.setPaused(false)
				taskFragment.execute(null, getString(R.string.waitUnmark), 1, UnmarkTask(stats))
				return true
			}
			R.id.actionCancel -> {
				stats.cancelScan()
				return true
			}
		}
		return super.onOptionsItemSelected(item)
	}

	override fun onPrepareOptionsMenu(menu: Menu): Boolean {
		if (!super.onPrepareOptionsMenu(menu))
			return false
		// This runs each time the menu is prepared, so the Cancel state follows isRunning; the
		// safe call skips menus without that item.
		menu.findItem(R.id.actionCancel)?.isEnabled = stats.isRunning
		return true
	}
}
