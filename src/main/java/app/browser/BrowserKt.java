/*
 * Static Context helpers for opening web pages and showing toasts. hasBrowser tells whether any
 * app handles a web link, and openBrowser starts such an app from a context or from the activity
 * it wraps. isAppDebug reads the debuggable flag, and showToast shows a long toast with an
 * optional small icon beside the text.
 */
package app.browser;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import kotlin.jvm.internal.Intrinsics;

public final class BrowserKt {
    public static final boolean hasBrowser(Context context) {
        Intrinsics.checkNotNullParameter(context, "$this$hasBrowser");
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com"));
        // True when at least one activity resolves a VIEW intent for a plain https address, so a
        // link can be opened.
        return context.getPackageManager().queryIntentActivities(intent, 0).size() > 0;
    }

    public static final boolean isAppDebug(Context context) {
        Intrinsics.checkNotNullParameter(context, "$this$isAppDebug");
        // Nonzero only when the app is marked debuggable.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static final void openBrowser(Context context, String url) {
        Intrinsics.checkNotNullParameter(context, "$this$openBrowser");
        Intrinsics.checkNotNullParameter(url, "url");
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        Activity activity = null;
        Context ctx = context;
        // Unwraps ContextWrapper layers until an Activity is found; reaching a context that is not
        // a wrapper ends the search with no activity.
        while (true) {
            if (!(ctx instanceof ContextWrapper)) {
                break;
            } else if (ctx instanceof Activity) {
                activity = (Activity) ctx;
                break;
            } else {
                Context baseContext = ((ContextWrapper) ctx).getBaseContext();
                Intrinsics.checkNotNullExpressionValue(baseContext, "ctx.baseContext");
                ctx = baseContext;
            }
        }
        // Without an activity the browser has to start in a new task.
        if (activity == null) {
            intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // Any failure to start, such as no app handling the address, is ignored without notice.
        try {
            context.startActivity(intent);
        } catch (Exception e) {
        }
    }

    public static final void showToast(Context context, String message, int icon) {
        Intrinsics.checkNotNullParameter(context, "$this$toast");
        Intrinsics.checkNotNullParameter(message, "message");
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
        Intrinsics.checkNotNullExpressionValue(toast, "toast");
        TextView textView = (TextView) toast.getView().findViewById(ToastIds.toastMessageId);
        if (textView != null) {
            Drawable drawable = ContextCompat.getDrawable(context, icon);
            if (drawable != null) {
                // Scales the icon to 32 by 32 pixels without filtering, then sets it left of the
                // message with 5 pixels of padding.
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(((BitmapDrawable) drawable).getBitmap(), 32, 32, false);
                textView.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(context.getResources(), scaledBitmap),
                        null, null, null);
                textView.setCompoundDrawablePadding(5);
            }
        }
        toast.show();
    }
}
