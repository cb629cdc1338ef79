/*
 * Keeps a first-in, first-out queue of alert dialogs and shows them one at a time on the most
 * recently resumed AppCompatActivity. As activity lifecycle callbacks, onActivityResumed records
 * the activity and tries to show the next item, and onActivityDestroyed drops that reference.
 * addComplaint enqueues and also tries to show. The showing flag prevents overlap, and each
 * dialog's dismiss clears it and chains to the next item. The constructor also marks test builds
 * from the version name.
 */
package app.complaints;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.billing.DialogIds;

import com.norrifen.smartalert.SmartAlertType;
import com.norrifen.smartalert.SmartAlertDialog;

import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;

import java.util.ArrayList;

/**
 * Queue of complaint dialogs, shown one at a time on the resumed activity.
 */
public final class ComplaintQueue implements Application.ActivityLifecycleCallbacks {
    /**
     * Pending complaints in arrival order; each is removed from the front when shown.
     */
    private final ArrayList<ComplaintItem> queue = new ArrayList<>(2);
    /**
     * Last resumed AppCompatActivity, or null after it is destroyed; dialogs wait in the queue
     * while it is null.
     */
    private AppCompatActivity currentActivity;
    /**
     * True while a dialog from this queue is on screen.
     */
    private boolean showing;
    private boolean testBuild;

    public ComplaintQueue(Application application) {
        Intrinsics.checkNotNullParameter(application, "application");
        Context context = application.getApplicationContext();
        // Any lookup failure leaves testBuild false.
        try {
            Intrinsics.checkNotNullExpressionValue(context, "context");
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            Intrinsics.checkNotNullExpressionValue(versionName, "pInfo.versionName");
            // The "-T" marker in the version name flags a test build.
            if (kotlin.text.StringsKt.contains(versionName, "-T", false)) {
                testBuild = true;
            }
        } catch (Exception e) {
        }
    }

    private final void showNextComplaint() {
        AppCompatActivity activity;
        // Does nothing if a dialog is already up, no activity is tracked, or the queue is empty;
        // items then stay queued until the next resume or addition.
        if (!this.showing && (activity = this.currentActivity) != null && !this.queue.isEmpty()) {
            this.showing = true;
            ComplaintItem item = this.queue.remove(0);
            Intrinsics.checkNotNullExpressionValue(item, "complains.removeAt(0)");
            SmartAlertDialog dialog = new SmartAlertDialog(activity, item.getDialogType(), true, true);
            dialog.setTitle(item.getTitleRes());
            dialog.setMessageRes(item.getMessageRes());
            dialog.setPositiveButton(DialogIds.negativeButtonId, null);
            // Shows the next queued complaint once this one is closed.
            dialog.setOnDismiss(it -> {
                showing = false;
                showNextComplaint();
                return Unit.INSTANCE;
            });
            dialog.show();
        }
    }

    /**
     * The dialog appears at once when nothing else is showing and an activity is tracked,
     * otherwise later.
     */
    public final void addComplaint(int message, int title, SmartAlertType type) {
        Intrinsics.checkNotNullParameter(type, "dialogType");
        this.queue.add(new ComplaintItem(message, title, type));
        showNextComplaint();
    }

    public final AppCompatActivity getCurrentActivity() {
        return this.currentActivity;
    }

    public final boolean isTestBuild() {
        return this.testBuild;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        Intrinsics.checkNotNullParameter(activity, "activity");
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        // Only the tracked activity clears the reference; destroying any other one leaves it in
        // place.
        if (Intrinsics.areEqual(activity, this.currentActivity)) {
            this.currentActivity = null;
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        // Other activity types are ignored, so the previous AppCompatActivity stays the target.
        if (!(activity instanceof AppCompatActivity)) {
            return;
        }
        this.currentActivity = (AppCompatActivity) activity;
        showNextComplaint();
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        Intrinsics.checkNotNullParameter(activity, "activity");
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
    }

    /**
     * Immutable holder for the message and title resource ids and the dialog type of one queued
     * complaint.
     */
    private final class ComplaintItem {
        private final int messageRes;
        private final int titleRes;
        private final SmartAlertType dialogType;

        public ComplaintItem(int message, int title, SmartAlertType type) {
            Intrinsics.checkNotNullParameter(type, "type");
            this.messageRes = message;
            this.titleRes = title;
            this.dialogType = type;
        }

        public final int getMessageRes() {
            return this.messageRes;
        }

        public final int getTitleRes() {
            return this.titleRes;
        }

        public final SmartAlertType getDialogType() {
            return this.dialogType;
        }
    }
}
