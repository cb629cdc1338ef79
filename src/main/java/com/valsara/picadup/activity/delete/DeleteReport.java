/*
 * Tells the user how a deletion run went. An empty run produces nothing, a run that removed every
 * image produces a toast, and a run where some or all images remained produces a warning dialog.
 * Sizes are shown in mebibytes, computed from the byte count.
 */
package com.valsara.picadup.activity.delete;

import android.content.res.Resources;

import androidx.appcompat.app.AppCompatActivity;

import com.valsara.picadup.R;
import com.norrifen.smartalert.SmartAlertType;
import com.norrifen.smartalert.SmartAlertDialog;

import app.browser.BrowserKt;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

/**
 * Responsible for showing delete statistics.
 */
public final class DeleteReport {
	/**
	 * Stateless singleton; the private constructor keeps INSTANCE the only object.
	 */
	public static final DeleteReport INSTANCE = new DeleteReport();

	private DeleteReport() {
		// Empty
	}

	public final void showDeleteStats(@NotNull AppCompatActivity context,
	                                  int totalCount,
	                                  int countDeleted,
	                                  long bytesDeleted) {
		Intrinsics.checkNotNullParameter(context, "context");
		if(totalCount == 0) {
			// Nothing to report.
			return;
		}
		String message;
		Resources resources = context.getResources();
		// Equal counts mean every image went; this assumes countDeleted never exceeds totalCount.
		if(countDeleted == totalCount) {
			// All were deleted, toast the result.
			message = context.getString(R.string.formatStatFullDel);
			Intrinsics.checkNotNullExpressionValue(message, "context.getString(R.string.formatStatFullDel)");
			// bytesDeleted times 1/(1024*1024) gives mebibytes as a double, so 3,145,728 bytes
			// becomes 3.0. The plural form is chosen by countDeleted, which is also its format
			// argument.
			message = String.format(message,
			                        resources.getQuantityString(R.plurals.photoDeleted,
			                                                   countDeleted,
			                                                   countDeleted),
			                        bytesDeleted * (1.0 / (1024 * 1024)));
			Intrinsics.checkNotNullExpressionValue(message, "java.lang.String.format(format, *args)");
			BrowserKt.showToast(context, message, R.mipmap.ic_launcher);
		} else {
			// Some were not deleted, put up an alert dialog.
			if(countDeleted != 0) {
				// For example, a total of 10 with 7 deleted gives 3 not deleted. The not-deleted
				// phrase, the deleted phrase and the size go to formatStatNoFullDel in that order.
				int countNotDeleted = totalCount - countDeleted;
				message = context.getString(R.string.formatStatNoFullDel);
				Intrinsics.checkNotNullExpressionValue(message, "context.getString(R.string.formatStatNoFullDel)");
				message = String.format(message,
				                        resources.getQuantityString(R.plurals.photoNotDeleted,
				                                                   countNotDeleted,
				                                                   countNotDeleted),
				                        resources.getQuantityString(R.plurals.photoDeleted,
				                                                   countDeleted,
				                                                   countDeleted),
				                        bytesDeleted * (1.0 / (1024 * 1024)));
				Intrinsics.checkNotNullExpressionValue(message, "java.lang.String.format(format, *args)");
			} else {
				// With nothing deleted, the message shows no counts and no size.
				message = context.getString(R.string.NoDelete);
				Intrinsics.checkNotNullExpressionValue(message, "context.getString(R.string.NoDelete)");
			}
			// Partial and failed runs share this dialog; only the message text differs.
			SmartAlertDialog dialog = new SmartAlertDialog(context, SmartAlertType.Warning, true, true);
			dialog.setTitleRes(R.string.Warning);
			dialog.setMessageText(message);
			dialog.setPositiveButton(R.string.close, null);
			dialog.show();
		}
	}
}
