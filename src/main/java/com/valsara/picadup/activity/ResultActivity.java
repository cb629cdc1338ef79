/*
 * Shows the groups of images found by a scan, counts of grouped and marked images, a progress
 * badge while matching runs, and a delete button. While the screen is resumed, five observers are
 * attached to the shared stats object. Scan state starts or stops the badge, progress updates its
 * percent text, group events change the list adapter and counts, the busy flag refreshes counts,
 * and delete results show a report. Back, and a list emptied by deletion, both open the main
 * screen and finish this one.
 */
package com.valsara.picadup.activity;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.livedata.NonNullObserver;
import app.livedata.NullCheckObserver;
import app.livedata.BooleanObserver;
import app.finder.core.ViewIds;
import app.digest.DeleteResult;
import app.digest.GroupEvent;
import app.digest.ModelManager.ScanState;

import com.valsara.picadup.R;
import com.valsara.picadup.activity.delete.DeleteReport;
import com.valsara.picadup.activity.widget.GroupAdapter;
import com.valsara.picadup.activity.widget.PsychedelicProgress;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import java.util.HashMap;
import java.util.Locale;

public final class ResultActivity extends ResultMenuActivity {

    /**
     * Created in onCreate, which runs before onResume, so the group observer attached in onResume
     * always finds it set.
     */
    private GroupAdapter groupAdapter;
    private final NullCheckObserver<ScanState> stateData;
    private final NullCheckObserver<Integer> percentData;
    private final NonNullObserver<GroupEvent> actionData;
    private final BooleanObserver countsTrigger;
    private final NonNullObserver<DeleteResult> resultData;

    /**
     * Each wrapper is built once per instance, so onPause removes the very same objects that
     * onResume added.
     */
    public ResultActivity() {
        super();
        stateData = new NullCheckObserver<>(new StateObserver());
        percentData = new NullCheckObserver<>(new ProgressObserver());
        actionData = new NonNullObserver<>(new ActionObserver());
        countsTrigger = new BooleanObserver(new CountsRefresher());
        resultData = new NonNullObserver<>(new ResultObserver());
    }

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views are looked up only after this call has set the layout.
        setupDrawer(R.layout.result_activity);
        initAdView();

        // Use a linear layout manager
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        RecyclerView recyclerView = (RecyclerView) getCachedView(ViewIds.groupList);
        recyclerView.setLayoutManager(layoutManager);

        groupAdapter = new GroupAdapter();
        recyclerView.setAdapter(groupAdapter);

        ImageView deleteButton = (ImageView) getCachedView(ViewIds.deleteButton);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                confirmDelete();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Observers added with observeForever are not tied to the lifecycle, so each is removed
        // here. Otherwise they would keep updating the views of a paused or finished screen.
        getStats().getMessages().removeObserver(resultData);
        getStats().getBusy().removeObserver(countsTrigger);
        getStats().getGroups().removeObserver(actionData);
        getStats().getProgress().removeObserver(percentData);
        getStats().getState().removeObserver(stateData);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getStats().getState().observeForever(stateData);
        getStats().getProgress().observeForever(percentData);
        getStats().getGroups().observeForever(actionData);
        getStats().getBusy().observeForever(countsTrigger);
        getStats().getMessages().observeForever(resultData);
        // The menu and counts are rebuilt because scan state and selections may have changed while
        // this screen was paused.
        this.invalidateOptionsMenu();
        this.updateCountLabels();
    }

    @Override
    public void onBackPressed() {
        // Back is taken over here: the scan date is updated and the main screen is opened, instead
        // of the default back behaviour.
        getStats().updateScanDate();
        this.openMainScreen();
    }

    private final void openMainScreen() {
        // The main screen slides in from the left, and finish removes this activity so it does not
        // stay on the back stack.
        Intent nextScreenIntent = new Intent(this, MainActivity.class);
        ActivityOptions options = ActivityOptions.makeCustomAnimation(this, R.anim.slide_in_left, R.anim.slide_out_right);
        this.startActivity(nextScreenIntent, options.toBundle());
        this.finish();
    }

    /**
     * Fills both count labels from the stats. Example: 12 images in 3 groups passes 12 and the
     * plural text for 3 groups. 4 marked images of 3,145,728 bytes passes the plural text for 4
     * and 3.0, since the bytes are divided by 1024 times 1024 as a double.
     */
    private final void updateCountLabels() {
        int groupCount = getStats().getGroupListSize();

        TextView textView1 = (TextView) getCachedView(ViewIds.photoCount);
        Locale locale1 = Locale.getDefault();
        String format = getString(R.string.FormatCountImagesInCountGroups);
        String string1 = String.format(locale1, format, getStats().getGroupContentCount(), getResources().getQuantityString(R.plurals.groups, groupCount, groupCount));
        textView1.setText(string1);

        int count = getStats().getSelectedCount();

        TextView textView2 = (TextView) getCachedView(ViewIds.photoMarked);
        Locale locale2 = Locale.getDefault();
        format = getString(R.string.FormatCountMarkedImage);
        String string2 = String.format(locale2, format, getResources().getQuantityString(R.plurals.markedImages, count, count), getStats().getSelectedBytes() / (1024d * 1024d));
        textView2.setText(string2);
    }

    /**
     * Starts the animation, shows the badge and writes the current progress as a percent. For
     * example, 42 becomes "42%", because %% prints a literal percent sign.
     */
    private final void startProgress() {
        ((PsychedelicProgress) getCachedView(ViewIds.progress)).start();
        TextView progress1 = (PsychedelicProgress) getCachedView(ViewIds.progress);
        progress1.setVisibility(View.VISIBLE);

        PsychedelicProgress textView = (PsychedelicProgress) getCachedView(ViewIds.progress);
        Locale locale = Locale.getDefault();
        String format = "%1$d%%";
        String string = String.format(locale, format, getStats().getProgress().getValue());
        textView.setText(string);
    }

    /**
     * Stops the animation and hides the badge with GONE, so it takes no layout space.
     */
    private final void stopProgress() {
        ((PsychedelicProgress) getCachedView(ViewIds.progress)).stop();
        PsychedelicProgress progress1 = (PsychedelicProgress) getCachedView(ViewIds.progress);
        progress1.setVisibility(View.GONE);
    }

    /**
     * Looks each view up once and keeps it in a map keyed by id; the map is created on first use.
     * A view that is not found is stored as null and is looked up again on the next call.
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

    /**
     * Waiting and Cancelled hide the progress badge and Matching shows it. Done hides it and posts
     * the results notification. Any other state changes nothing.
     */
    private final class StateObserver implements Function1<ScanState, Unit> {
        public final void onStateChanged(ScanState state) {
            switch (state) {
                case Waiting:
                case Cancelled:
                    ResultActivity.this.stopProgress();
                    break;
                case Matching: {
                    ResultActivity.this.startProgress();
                    break;
                }
                case Done: {
                    ResultActivity.this.stopProgress();
                    ResultActivity.this.showResultsNotification();
                    break;
                }
                default:
                    break;
            }
        }

        @Override
        public Unit invoke(ScanState arg) {
            Unit result = Unit.INSTANCE;
            onStateChanged(arg);
            return result;
        }
    }

    private final class ProgressObserver implements Function1<Integer, Unit> {
        public final void onPercentChanged(int percent) {
            // Percent text is written only while matching, so progress values that arrive after
            // matching ends do not reach the hidden badge.
            if (ResultActivity.this.getStats().getState().getValue() == ScanState.Matching) {
                PsychedelicProgress progress2 = (PsychedelicProgress) getCachedView(ViewIds.progress);
                String format = "%1$d%%";
                Locale locale = Locale.getDefault();
                String id = String.format(locale, format, percent);
                progress2.setText(id);
            }
        }

        @Override
        public Unit invoke(Integer arg) {
            Unit result = Unit.INSTANCE;
            onPercentChanged(arg);
            return result;
        }
    }

    private final class ActionObserver implements Function1<GroupEvent, Unit> {
        public final void onAction(GroupEvent it) {
            // Counts are refreshed before the adapter change, for every event, including unknown
            // ones that then throw.
            ResultActivity.this.updateCountLabels();

            // Action 1 adds the group, 2 inserts or updates it and 3 removes it; any other code
            // throws IllegalArgumentException.
            switch (it.getAction()) {
                case 1:
                    ResultActivity.this.groupAdapter.addGroup(it.getGroup());
                    break;
                case 2:
                    ResultActivity.this.groupAdapter.upsertGroup(it.getGroup());
                    break;
                case 3:
                    ResultActivity.this.groupAdapter.removeGroup(it.getGroup());
                    break;
                default: {
                    IllegalArgumentException e = new IllegalArgumentException("Unknown action: " + it.getAction());
                    throw e;
                }
            }
        }

        @Override
        public Unit invoke(GroupEvent arg) {
            Unit result = Unit.INSTANCE;
            onAction(arg);
            return result;
        }
    }

    /**
     * Refreshes the count labels each time the busy-flag wrapper calls it.
     */
    private final class CountsRefresher implements Function0<Unit> {
        public final void run() {
            ResultActivity.this.updateCountLabels();
        }

        @Override
        public Unit invoke() {
            Unit result = Unit.INSTANCE;
            run();
            return result;
        }
    }

    private final class ResultObserver implements Function1<DeleteResult, Unit> {
        public final void onResult(DeleteResult it) {
            // A report appears only when there is no error and at least one marked file was tried;
            // an error or a zero count shows nothing here.
            if (it.getError() == null && it.getTriedCount() != 0) {
                DeleteReport.INSTANCE.showDeleteStats(ResultActivity.this, it.getTriedCount(), it.getDeletedCount(), it.getDeletedBytes());
                // Example: after the last marked group is deleted the list size is 0, so the
                // screen returns to the main screen right after the report.
                if (ResultActivity.this.getStats().getGroupListSize() <= 0)
                    ResultActivity.this.openMainScreen();
            }
        }

        @Override
        public Unit invoke(DeleteResult arg) {
            Unit result = Unit.INSTANCE;
            onResult(arg);
            return result;
        }
    }
}
