package app.dialogs;

import androidx.appcompat.app.AppCompatActivity;

import app.browser.BrowserKt;
import app.styles.ColorIds;
import app.styles.StringIds;

import com.norrifen.smartalert.DialogType;
import com.norrifen.smartalert.SmartAlertDialog;

import e.b0.c.k;
import e.b0.c.l;
import e.b0.c.t;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

public final class AboutDialogs {
    /**
     * Shows the about dialog with the given text. privacyId is a string resource holding the
     * privacy page address.
     */
    public static final void showAboutCopyright(AppCompatActivity activity, String copyright, int privacyId) {
        k.e(activity, "$this$showAboutCopyright");
        k.e(copyright, "copyright");
        SmartAlertDialog dialog = new SmartAlertDialog(activity, DialogType.CustomImage, true, true, false, 16, null);
        dialog.setImage(ColorIds.accentColorId);
        dialog.setTitle(StringIds.aboutTitleId);
        dialog.setMessage(copyright);
        dialog.setPositiveButton(StringIds.okButtonId, null);
        // The privacy button is added only when some app can open web links, since otherwise it
        // would have nothing to open.
        if (BrowserKt.hasBrowser(activity)) {
            // Opens the privacy page given by the string resource in the browser.
            final class PrivacyAction extends l implements e.b0.b.l {
                PrivacyAction() {
                    super(1);
                }

                public final boolean openPrivacy(SmartAlertDialog it) {
                    k.e(it, "it");
                    String string = activity.getResources().getString(privacyId);
                    k.d(string, "resources.getString(privacyUrl)");
                    BrowserKt.openBrowser(activity, string);
                    return true;
                }

                @Override
                public Object k(Object o) {
                    return openPrivacy((SmartAlertDialog) o);
                }
            }
            dialog.setNeutralButton(StringIds.privacyButtonId, new PrivacyAction());
        }
        dialog.show();
    }

    public static final void showAboutVersion(AppCompatActivity activity, String version, int buildNumber, int privacyId) {
        k.e(activity, "$this$showAboutVersion");
        k.e(version, "version");
        // Calendar field 1 is YEAR, read from the device clock.
        int year = Calendar.getInstance().get(1);
        t tVar = t.a;
        Locale locale = Locale.getDefault();
        String string = activity.getString(StringIds.copyrightId);
        k.d(string, "getString(R.string.Copyright)");
        String format = String.format(locale, string, Arrays.copyOf(new Object[]{version, Integer.valueOf(buildNumber), Integer.valueOf(year)}, 3));
        k.d(format, "java.lang.String.format(locale, format, *args)");
        showAboutCopyright(activity, format, privacyId);
    }
}
