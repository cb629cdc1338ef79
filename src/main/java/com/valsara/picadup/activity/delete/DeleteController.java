/*
 * Starts deleting either the whole model or one image group, and first routes the request through
 * storage access and an optional confirmation. deleteAll and deleteGroup each check whether the
 * first card root is not writable while affected images lie under it. In that case they ask for
 * access and do not delete. Otherwise confirmDelete either shows a warning dialog, whose Yes
 * button calls startDelete, or calls startDelete directly when the confirm preference is off.
 * startDelete hands a DeleteTask to the shared TaskFragment. A null group stands for the whole
 * model at every step.
 */
package com.valsara.picadup.activity.delete;

import android.content.Context;
import android.content.ContextWrapper;

import androidx.appcompat.app.AppCompatActivity;

import com.valsara.picadup.R;
import com.valsara.picadup.application.AppPreferences;
import com.valsara.picadup.application.AppPreferencesKt;
import com.valsara.picadup.application.StoragePermissionsKt;

import com.norrifen.smartalert.SmartAlertType;
import com.norrifen.smartalert.SmartAlertDialog;

import app.digest.ImageGroup;
import app.digest.ModelManager;
import app.storage.StorageManagerKt;
import app.storage.StorageRoots;
import app.taskfragment.TaskFragment;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

public final class DeleteController {
	@NotNull
	private final AppCompatActivity context;
	@NotNull
	private final ModelManager model;
	@NotNull
	private final StorageRoots storage;
	@NotNull
	private final TaskFragment taskFragment;
	@NotNull
	private final AppPreferences prefs;

	public DeleteController(@NotNull AppCompatActivity context,
	                        @NotNull ModelManager model,
	                        @NotNull TaskFragment taskFragment) {
		Intrinsics.checkNotNullParameter(context, "context");
		Intrinsics.checkNotNullParameter(model, "model");
		Intrinsics.checkNotNullParameter(taskFragment, "taskFragment");
		this.context = context;
		this.model = model;
		this.taskFragment = taskFragment;
		this.storage = StorageManagerKt.getStorageManager(context);
		this.prefs = AppPreferencesKt.getAppPreferences(context);
	}

	/**
	 * The group picks the dialog message and is passed unchanged to YesListener, so the target the
	 * user confirms is the one that reaches startDelete.
	 */
	private final void confirmDelete(final ImageGroup group) {
		if(prefs.isConfirmDelete()) {
			SmartAlertDialog dialog = new SmartAlertDialog(context, SmartAlertType.Warning, true, true);
			dialog.setTitleRes(R.string.prefConfirmDeletion);
			dialog.setMessageRes(group == null ? R.string.SureDelete : R.string.SureDeleteGroup);
			// ConfirmListener writes the check box state back to the confirm preference as each
			// change happens, before either button is pressed.
			dialog.setCheckBox(true, true, new ConfirmListener());
			dialog.setPositiveButton(R.string.YesDelete, new YesListener(group));
			// Cancelling sets the confirm preference back to true, so a ticked box is undone and
			// the prompt stays on for later deletions.
			dialog.setNegativeButton(R.string.NoCancel, new NoListener());
			dialog.show();
		} else {
			startDelete(group);
		}
	}

	/**
	 * The card root is checked only when there is more than one root, and && short-circuits, so
	 * getCardRootPaths is not read with a single root. root is assigned inside the condition, so
	 * hasGroupForRoot tests the same path that failed isPathWritable.
	 */
	public final void deleteAll() {
		String root;
		if(storage.getRootCount() > 1 && !storage.isPathWritable(root =
				                                                        storage.getCardRootPaths()[0]) &&
		   model.hasGroupForRoot(root)) {
			// The card root is not writable but holds images of the model: ask for access first.
			AppCompatActivity activity = null;
			Context ctx = context;
			// Walks base contexts until an AppCompatActivity is found; because the field is
			// already an AppCompatActivity, the first test matches. If none were found, no access
			// request would be made and nothing would be deleted.
			while(ctx instanceof ContextWrapper) {
				if(ctx instanceof AppCompatActivity) {
					activity = (AppCompatActivity)ctx;
					break;
				}
				ctx = ((ContextWrapper)ctx).getBaseContext();
				Intrinsics.checkNotNullExpressionValue(ctx, "ctx.baseContext");
			}
			if(activity != null)
				StoragePermissionsKt.activateExternalStorageU(activity);
		} else {
			// null means delete all groups of the model.
			confirmDelete(null);
		}
	}

	public final void deleteGroup(@NotNull ImageGroup group) {
		Intrinsics.checkNotNullParameter(group, "group");
		String root;
		// A group with a path under the first card root goes to the access request instead of
		// the confirmation while that root is not writable.
		if(storage.getRootCount() > 1 && !storage.isPathWritable(root =
				                                                          storage.getCardRootPaths()[0]) &&
		   group.hasImagesUnder(root)) {
			AppCompatActivity activity = null;
			Context ctx = context;
			while(ctx instanceof ContextWrapper) {
				if(ctx instanceof AppCompatActivity) {
					activity = (AppCompatActivity)ctx;
					break;
				}
				ctx = ((ContextWrapper)ctx).getBaseContext();
				Intrinsics.checkNotNullExpressionValue(ctx, "ctx.baseContext");
			}
			if(activity != null)
				StoragePermissionsKt.activateExternalStorageU(activity);
		} else {
			confirmDelete(group);
		}
	}

	/**
	 * Only a single-group deletion pauses the TaskFragment before the task is queued; deleting all
	 * leaves it as it is. The wait message is read from resources each time.
	 */
	private final void startDelete(ImageGroup group) {
		if(group != null) {
			// A single group is being deleted.
			taskFragment.setPaused(true);
		}
		taskFragment.execute(null,
		                     context.getString(R.string.WaitDelete),
		                     1,
		                     new DeleteTask(model, group));
	}

	/**
	 * Kotlin Function1 bridge for the Cancel button; invoke forwards to onClick.
	 */
	private final class NoListener implements Function1<SmartAlertDialog, Boolean> {
		public boolean onClick(SmartAlertDialog it) {
			Intrinsics.checkNotNullParameter(it, "it");
			prefs.setConfirmDelete(true);
			return true;
		}

		@Override
		public Boolean invoke(SmartAlertDialog it) {
			return onClick(it);
		}
	}

	/**
	 * Captures the group when the dialog is built, so pressing Yes deletes that target, or
	 * everything when it is null.
	 */
	private final class YesListener implements Function1<SmartAlertDialog, Boolean> {
		final ImageGroup group;

		YesListener(ImageGroup group) {
			this.group = group;
		}

		public boolean onClick(SmartAlertDialog it) {
			Intrinsics.checkNotNullParameter(it, "it");
			startDelete(this.group);
			return true;
		}

		@Override
		public Boolean invoke(SmartAlertDialog it) {
			return onClick(it);
		}
	}

	/**
	 * Stores the inverse of the check box: a checked box writes confirmDelete false, so the next
	 * deleteAll or deleteGroup skips the dialog and goes straight to startDelete.
	 */
	private final class ConfirmListener implements Function2<SmartAlertDialog, Boolean, Unit> {
		public void onCheckedChange(@NotNull SmartAlertDialog dialog, boolean checked) {
			Intrinsics.checkNotNullParameter(dialog, "<anonymous parameter 0>");
			prefs.setConfirmDelete(!checked);
		}

		@Override
		public Unit invoke(SmartAlertDialog dialog, Boolean checked) {
			onCheckedChange(dialog, checked);
			return Unit.INSTANCE;
		}
	}
}
