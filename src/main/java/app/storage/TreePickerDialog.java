/*
 * Asks the user to pick a document tree. Calling show first displays an explanatory dialog, and
 * its action button launches the system tree picker. The picker's result returns under the given
 * request code. It always requests a persistable read grant, adds write when persistable is set,
 * and on Android O and later opens at the tree URI built from path.
 */
package app.storage;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.DocumentsContract;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.norrifen.smartalert.MessageDialog;

import kotlin.Unit;

public final class TreePickerDialog {
    private final int requestCode;
    private final String path;
    private final boolean persistable;
    private final String dialogTitle;
    private final String treeHelp;

    public TreePickerDialog(
            Context context,
            int requestCode,
            String path,
            boolean persistable,
            String dialogTitle,
            String rationale,
            String treeHelp) {
        this.requestCode = requestCode;
        this.path = path;
        this.persistable = persistable;
        this.dialogTitle = dialogTitle;
        this.treeHelp = treeHelp;
        // Return values are discarded; for PermissionManager this call creates the shared instance
        // if none exists yet.
        StorageManagerKt.getStorageManager(context);
        PermissionManagerKt.getPermissionManager(context);
    }

    private final void showRationale(FragmentActivity activity, Fragment fragment) {
        MessageDialog dialog = new MessageDialog(activity);
        dialog.setTitleText(this.dialogTitle);
        dialog.setMessageText(this.treeHelp);
        String buttonText = activity.getString(PermissionStringIds.permissionActionId);
        dialog.setButton(buttonText);
        // The dialog's action is the only route to launchPicker, so the picker opens only after
        // the user presses the button.
        dialog.setOnAction(it -> {
            TreePickerDialog.this.launchPicker(activity, fragment);
            return Unit.INSTANCE;
        });
        dialog.show();
    }

    private final void launchPicker(FragmentActivity activity, Fragment fragment) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // Persistable and read are always requested, so with persistable false the flags are just
        // those two.
        int grant = Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION;
        intent.setFlags(this.persistable ? grant | Intent.FLAG_GRANT_WRITE_URI_PERMISSION : grant);
        // EXTRA_INITIAL_URI exists only from API 26, so older versions open the picker at its
        // default location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, DocumentUris.INSTANCE.buildTreeUri(this.path));
        }

        // A null fragment sends the result to the activity; show always passes null.
        if (fragment == null) {
            activity.startActivityForResult(intent, this.requestCode);
        } else {
            fragment.startActivityForResult(intent, this.requestCode);
        }
    }

    public final void show(FragmentActivity activity) {
        this.showRationale(activity, null);
    }
}
