/*
 * Adds a task menu to the drawer screens. A Clear item runs a cache-clearing background task
 * through a task fragment, and a Cancel item stops the running scan. The fragment is bound once in
 * onCreate. The menu is then prepared so that the item suiting the current scan state is enabled.
 */
package com.valsara.picadup.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import app.taskfragment.TaskFragment;

import com.valsara.picadup.R;

public abstract class BaseTaskActivity extends DrawerActivity {
    private TaskFragment taskFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TaskFragment fragment = TaskFragment.Companion.getOrCreate(this, "MainActivity.taskFragment");
        taskFragment = fragment;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!super.onCreateOptionsMenu(menu))
            return false;

        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.actionCancel:
                getStats().cancelScan();
                break;
            case R.id.actionClear:
                TaskFragment taskFragment = this.taskFragment;
                // The fragment is set unpaused before the clear task is handed to it, along with
                // the wait text and zero as its other arguments.
                taskFragment.setPaused(false);
                String canWait = this.getString(R.string.WaitClear);
                taskFragment.execute(null, canWait, 0, new ClearDataTask());
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (!super.onPrepareOptionsMenu(menu))
            return false;

        // Clear is enabled only while no scan is running and Cancel only while one is, so a
        // finished scan can be cleared but not cancelled. A menu that lacks either item is left as
        // it is.
        MenuItem clearItem = menu.findItem(R.id.actionClear);
        if (clearItem != null)
            clearItem.setEnabled(!getStats().isRunning());
        MenuItem cancelItem = menu.findItem(R.id.actionCancel);
        if (cancelItem != null)
            cancelItem.setEnabled(getStats().isRunning());
        return true;
    }
}
