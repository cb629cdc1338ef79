package app.storage;

import android.content.Context;

/**
 * A helper for using DocumentManager with convenient extension property
 */
public final class DocumentManagerKt {
    public static final DocumentManager getDocumentManager(Context context) {
        // Converted to the application context before the first call fixes the shared instance's
        // context.
        return DocumentManager.factory.getInstance(context.getApplicationContext());
    }
}
