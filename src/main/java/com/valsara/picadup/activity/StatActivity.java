/*
 * Shows usage statistics kept in the rate preferences: first use, last run, run count, and the
 * number and size of deleted files. The values are read fresh on every resume and again after the
 * clear button wipes the preferences. The action bar home button acts as Back.
 */
package com.valsara.picadup.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import app.ads.AdBaseActivity;
import app.dialogs.RatePrefs;
import app.finder.core.ViewIds;

import com.valsara.picadup.R;
import com.valsara.picadup.application.ContextExtensionsKt;
import com.valsara.picadup.application.RatePreferencesKt;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public final class StatActivity extends AdBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stat_activity);
        initAdView();

        // Clearing wipes the stored statistics and redraws at once, so the reset values show
        // without waiting for a resume.
        View view = this.findViewById(R.id.clearStats);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                RatePreferencesKt.getRatePreferences(StatActivity.this).clear();
                updateStats();
            }
        });

        // The up arrow is shown only when the theme provides an action bar.
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateStats();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private final void updateStats() {
        // One date-time format in the default locale is used for both time fields.
        DateFormat format = SimpleDateFormat.getDateTimeInstance();

        TextView firstRun = (TextView) getCachedView(ViewIds.firstRun);
        RatePrefs ratePrefs = RatePrefs.INSTANCE;
        long value = ratePrefs.getFirstUseTime(StatActivity.this);
        // DateFormat.format accepts a Number and reads it as epoch milliseconds, so the long needs
        // no Date wrapper.
        String text=format.format(value);
        firstRun.setText(text);
        
        long lastRunTime = RatePreferencesKt.getRatePreferences(this).getLastRun();
        TextView lastRunText = (TextView) getCachedView(ViewIds.lastRunText);
        // A last run of 0 means none has been recorded, so the not-yet text is shown instead of
        // the epoch date.
        String lastRunValue = lastRunTime == 0L ? getString(R.string.NotYet) : format.format(new Date(lastRunTime));
        lastRunText.setText(lastRunValue);
        
        TextView runCountText = (TextView) getCachedView(ViewIds.runCount);
        String runCountValue = String.valueOf(RatePreferencesKt.getRatePreferences(this).getRunCount());
        runCountText.setText(runCountValue);
        
        TextView delCountText = (TextView) getCachedView(ViewIds.delCount);
        String delCountValue = String.valueOf(RatePreferencesKt.getRatePreferences(this).getDeletedCount());
        delCountText.setText(delCountValue);
        
        TextView delBytesText = (TextView) getCachedView(ViewIds.delBytes);
        String delBytesValue = ContextExtensionsKt.inMegaBytes(this, RatePreferencesKt.getRatePreferences(this).getDeletedBytes());
                delBytesText.setText(delBytesValue);
    }

    /**
     * Looks each id up once and keeps the view in a lazily created map. A view that is not found
     * is stored as null and is looked up again on the next call.
     */
    public View getCachedView(int id) {
        if (viewCache == null)
            viewCache = new HashMap<>();
        View view = (View) viewCache.get(Integer.valueOf(id));
        if (view == null) {
            view = this.findViewById(id);
            viewCache.put(Integer.valueOf(id), view);
        }
        return view;
    }

    private HashMap viewCache;
}
