/*
 * Makes Robolectric's Toast.makeText return a toast whose view is a TextView holding the text;
 * ShadowToast's own makeText still builds the toast.
 */
package com.valsara.picadup;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Android gives the text toasts of an app that targets SDK 29 a view of their own, which the app reads;
 * Robolectric's toasts have none.
 */
@Implements(Toast.class)
public class TextToastShadow extends ShadowToast {
    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = ShadowToast.makeText(context, text, duration);
        TextView view = new TextView(context);
        // With the id android.R.id.message, code can look the text view up by id.
        view.setId(android.R.id.message);
        view.setText(text);
        toast.setView(view);
        return toast;
    }
}
