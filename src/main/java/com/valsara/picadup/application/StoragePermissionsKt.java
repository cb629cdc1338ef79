/*
 * Asks the user for write or read access to a storage path through a TreePickerDialog, and records
 * the answer. activateExternalStorageU targets the first card root when there are at least two
 * roots. activateStorageU returns early if access already exists or a picker is already
 * registered; otherwise it creates, registers and shows a new one. onTreePicked persists a granted
 * tree permission and clears the registered picker, which lets activateStorageU open another. The
 * picker held in AppApplication is the shared state that limits the app to one open picker.
 */
package com.valsara.picadup.application;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.valsara.picadup.R;

import app.storage.StorageManagerKt;
import app.storage.StorageRoots;
import app.storage.TreePickerDialog;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class StoragePermissionsKt {
	@Nullable
	public static final TreePickerDialog activateExternalStorageU(@NotNull FragmentActivity activity) {
		Intrinsics.checkNotNullParameter(activity, "$this$activateExternalStorageU");
		// With fewer than two roots there is no card root, so null is returned. Otherwise the
		// first card root is requested with write access (startWithStorage true), and request code
		// 316 is passed through to the picker.
		return StorageManagerKt.getStorageManager(activity)
						.getRootCount() < 2 ?
				       null : activateStorageU(activity,
		                                       316,
		                                       StorageManagerKt.getStorageManager(activity).getCardRootPaths()[0],
		                                       true,
		                                       activity.getString(R.string.treeHelpExtStorage));
	}

	@Nullable
	public static final TreePickerDialog activateStorageU(@NotNull FragmentActivity activity,
	                                                      int requestCode,
	                                                      @NotNull String path,
	                                                      boolean startWithStorage,
	                                                      @NotNull String treeHelp) {
		Intrinsics.checkNotNullParameter(activity, "$this$activateStorageU");
		Intrinsics.checkNotNullParameter(path, "path");
		Intrinsics.checkNotNullParameter(treeHelp, "treeHelp");
		StorageRoots sm = StorageManagerKt.getStorageManager(activity);
		// startWithStorage selects the test: true requires a writable path, false only an
		// accessible one. In either case null is returned when nothing needs to be asked.
		if(startWithStorage) {
			if(sm.isPathWritable(path))
				return null;
		} else if(sm.isPathAccessible(path)) {
			return null;
		}
		// Only one picker at a time: while a picker is set, no new dialog is made. The new dialog is
		// stored as the picker before it is shown.
		if(AppApplication.Companion.getTreePicker() != null)
			return null;
		String permNeeded = activity.getString(R.string.permNeeded);
		Intrinsics.checkNotNullExpressionValue(permNeeded, "getString(R.string.permNeeded)");
		String rationale = activity.getString(R.string.rationaleStorage);
		Intrinsics.checkNotNullExpressionValue(rationale, "getString(R.string.rationaleStorage)");
		TreePickerDialog picker = new TreePickerDialog(activity,
		                                               requestCode,
		                                               path,
		                                               startWithStorage,
		                                               permNeeded,
		                                               rationale,
		                                               treeHelp);
		AppApplication.Companion.setTreePicker(picker);
		picker.show(activity);
		// A non-null result means a new dialog was shown; every early exit returns null.
		return picker;
	}

	/**
	 * Takes the answer of the tree picker that activateStorageU opened: a granted tree is kept across
	 * restarts, and the picker may be offered again.
	 */
	public static final void onTreePicked(@NotNull Activity activity, int resultCode, @Nullable Intent data) {
		// Both read and write grants are persisted for the tree URI, and only for an OK result
		// that carries a URI. The picker is cleared whatever the outcome, including a cancel.
		if(resultCode == Activity.RESULT_OK && data != null && data.getData() != null)
			activity.getContentResolver().takePersistableUriPermission(data.getData(),
			        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		AppApplication.Companion.setTreePicker(null);
	}
}
