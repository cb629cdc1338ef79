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
	public static final TreePickerDialog activateExternalStorageU(@NotNull FragmentActivity
	                                                              $this$activateExternalStorageU) {
		Intrinsics.checkNotNullParameter($this$activateExternalStorageU, "$this$activateExternalStorageU");
		String path;
		return StorageManagerKt.getStorageManager($this$activateExternalStorageU)
						.getRootCount() < 2 ?
				       null : (TreePickerDialog)activateStorageU($this$activateExternalStorageU,
		                                                         316,
		                                                         path = StorageManagerKt
				                                                         .getStorageManager($this$activateExternalStorageU)
				                                                         .getCardRootPaths()[0],
		                                                         true,
		                                                         $this$activateExternalStorageU
				                                                         .getString(R.string.treeHelpExtStorage));
	}

	@Nullable
	public static final TreePickerDialog activateStorageU(@NotNull FragmentActivity
	                                                      $this$activateStorageU,
	                                                      int requestCode,
	                                                      @NotNull String path,
	                                                      boolean startWithStorage,
	                                                      @NotNull String treeHelp) {
		Intrinsics.checkNotNullParameter($this$activateStorageU, "$this$activateStorageU");
		Intrinsics.checkNotNullParameter(path, "path");
		Intrinsics.checkNotNullParameter(treeHelp, "treeHelp");
		StorageRoots sm = StorageManagerKt.getStorageManager($this$activateStorageU);
		// With startWithStorage the path must be writable; otherwise being accessible is enough.
		// Returns null when the path already has that level of access.
		if(startWithStorage) {
			if(sm.isPathWritable(path))
				return null;
		} else if(sm.isPathAccessible(path)) {
			return null;
		}
		AppApplication.Companion comp = AppApplication.Companion;
		// Only one picker at a time: while an app component is set, no new dialog is made. The new
		// dialog is stored as the app component before it is shown.
		if(comp.getAppComponent() != null)
			return null;
		String permNeeded = $this$activateStorageU.getString(R.string.permNeeded);
		Intrinsics.checkNotNullExpressionValue(permNeeded, "getString(R.string.permNeeded)");
		String rationale = $this$activateStorageU.getString(R.string.rationaleStorage);
		Intrinsics.checkNotNullExpressionValue(rationale, "getString(R.string.rationaleStorage)");
		TreePickerDialog ppd = new TreePickerDialog($this$activateStorageU,
		                                            requestCode,
		                                            path,
		                                            startWithStorage,
		                                            permNeeded,
		                                            rationale,
		                                            treeHelp);
		comp.setAppComponent(ppd);
		ppd.show($this$activateStorageU);
		return ppd;
	}

	/**
	 * Takes the answer of the tree picker that activateStorageU opened: a granted tree is kept across
	 * restarts, and the picker may be offered again.
	 */
	public static final void onTreePicked(@NotNull Activity activity, int resultCode, @Nullable Intent data) {
		if(resultCode == Activity.RESULT_OK && data != null && data.getData() != null)
			activity.getContentResolver().takePersistableUriPermission(data.getData(),
			        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		AppApplication.Companion.setAppComponent(null);
	}
}
