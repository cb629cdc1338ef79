package app.complaints;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.billing.DialogIds;

import com.norrifen.smartalert.DialogType;
import com.norrifen.smartalert.SmartAlertDialog;

import e.b0.c.k;
import e.b0.c.l;
import e.u;

import java.util.ArrayList;

/**
 * Queue of complaint dialogs, shown one at a time on the resumed activity.
 */
public final class ComplaintQueue implements Application.ActivityLifecycleCallbacks {
    /**
     * Pending items in arrival order; the head is shown first.
     */
    private final ArrayList<ComplaintItem> queue = new ArrayList<>(2);
    private AppCompatActivity currentActivity;
    /**
     * True while a dialog is open, so only one complaint dialog is shown at a time.
     */
    private boolean showing;
    private boolean testBuild;

    public ComplaintQueue(Application application) {
        k.e(application, "application");
        Context context = application.getApplicationContext();
        // Any failure reading the package info leaves testBuild false.
        try {
            k.d(context, "context");
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            k.d(versionName, "pInfo.versionName");
            // The "-T" marker in the version name flags a test build.
            if (e.h0.e_2.f(versionName, "-T", false)) {
                testBuild = true;
            }
        } catch (Exception e2) {
        }
    }

    private final void showNextComplaint() {
        AppCompatActivity activity;
        // Needs no open dialog, a known activity and a non-empty queue; otherwise items wait for
        // the next add or resume.
        if (!this.showing && (activity = this.currentActivity) != null && !this.queue.isEmpty()) {
            this.showing = true;
            // Removed before showing, so a dismissed item is never shown again.
            ComplaintItem item = this.queue.remove(0);
            k.d(item, "complains.removeAt(0)");
            ComplaintItem complaintItem = item;
            SmartAlertDialog dialog = new SmartAlertDialog(activity, complaintItem.getDialogType(), true, true, false, 16, null);
            dialog.setTitle(complaintItem.getTitleRes());
            dialog.setMessageRes(complaintItem.getMessageRes());
            dialog.setPositiveButton(DialogIds.negativeButtonId, null);
            // Shows the next queued complaint once this one is closed.
            final class DismissAction extends l implements e.b0.b.l {
                DismissAction() {
                    super(1);
                }

                public final void onDismiss(SmartAlertDialog it) {
                    k.e(it, "it");
                    // Cleared before the recursive call so the next queued item is allowed to
                    // show.
                    showing = false;
                    showNextComplaint();
                }

                @Override
                public Object k(Object o) {
                    onDismiss((SmartAlertDialog) o);
                    return u.a;
                }
            }
            dialog.setOnDismiss(new DismissAction());
            dialog.show();
        }
    }

    /**
     * Queues a dialog and shows it at once when nothing is open and an activity is known.
     */
    public final void addComplaint(int message, int title, DialogType type) {
        k.e(type, "dialogType");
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
        k.e(activity, "activity");
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        k.e(activity, "activity");
        // Only the tracked activity is forgotten; another destroyed activity leaves it in place.
        if (k.a(activity, this.currentActivity)) {
            this.currentActivity = null;
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        k.e(activity, "activity");
    }

    @Override
    public void onActivityResumed(Activity activity) {
        k.e(activity, "activity");
        // Other activity types are ignored and the previously tracked activity stays current.
        if (!(activity instanceof AppCompatActivity)) {
            return;
        }
        this.currentActivity = (AppCompatActivity) activity;
        showNextComplaint();
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        k.e(activity, "activity");
    }

    @Override
    public void onActivityStarted(Activity activity) {
        k.e(activity, "activity");
    }

    @Override
    public void onActivityStopped(Activity activity) {
        k.e(activity, "activity");
    }

    private final class ComplaintItem {
        private final int messageRes;
        private final int titleRes;
        private final DialogType dialogType;

        public ComplaintItem(int message, int title, DialogType type) {
            k.e(type, "type");
            this.messageRes = message;
            this.titleRes = title;
            this.dialogType = type;
        }

        public final int getMessageRes() {
            return this.titleRes;
        }

        public final int getTitleRes() {
            return this.messageRes;
        }

        public final DialogType getDialogType() {
            return this.dialogType;
        }
    }
}
