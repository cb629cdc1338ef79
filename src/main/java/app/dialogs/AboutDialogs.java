package app.dialogs;

import androidx.appcompat.app.AppCompatActivity;

import app.browser.BrowserKt;
import app.styles.ColorIds;
import app.styles.StringIds;

import com.norrifen.smartalert.SmartAlertType;
import com.norrifen.smartalert.SmartAlertDialog;

import kotlin.jvm.internal.Intrinsics;

import java.util.Calendar;
import java.util.Locale;

public final class AboutDialogs {
    /**
     * privacyId is a string resource holding the privacy page address, resolved only when the
     * button is pressed.
     */
    public static final void showAboutCopyright(AppCompatActivity activity, String copyright, int privacyId) {
        Intrinsics.checkNotNullParameter(activity, "$this$showAboutCopyright");
        Intrinsics.checkNotNullParameter(copyright, "copyright");
        SmartAlertDialog dialog = new SmartAlertDialog(activity, SmartAlertType.CustomImage, true, true);
        dialog.setImage(ColorIds.accentColorId);
        dialog.setTitle(StringIds.aboutTitleId);
        dialog.setMessage(copyright);
        dialog.setPositiveButton(StringIds.okButtonId, null);
        // The privacy button is added only if some app can open web links.
        if (BrowserKt.hasBrowser(activity)) {
            // Opens the privacy page given by the string resource in the browser.
            dialog.setNeutralButton(StringIds.privacyButtonId, it -> {
                BrowserKt.openBrowser(activity, activity.getResources().getString(privacyId));
                return true;
            });
        }
        dialog.show();
    }

    public static final void showAboutVersion(AppCompatActivity activity, String version, int buildNumber, int privacyId) {
        Intrinsics.checkNotNullParameter(activity, "$this$showAboutVersion");
        Intrinsics.checkNotNullParameter(version, "version");
        // Read from the device clock.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        Locale locale = Locale.getDefault();
        String string = activity.getString(StringIds.copyrightId);
        Intrinsics.checkNotNullExpressionValue(string, "getString(R.string.Copyright)");
        // Arguments go in as a String and two ints in this order, formatted with the default
        // locale, so the resource's placeholders must match that order and those types.
        String format = String.format(locale, string, version, buildNumber, year);
        Intrinsics.checkNotNullExpressionValue(format, "java.lang.String.format(locale, format, *args)");
        showAboutCopyright(activity, format, privacyId);
    }
}
