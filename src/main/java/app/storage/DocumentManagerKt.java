package app.storage;

import android.content.Context;

import app.singleton.SingletonHolder;

/**
 * A helper for using DocumentManager with convenient extension property
 */
public final class DocumentManagerKt {
    public static final DocumentManager getDocumentManager(Context context) {
        SingletonHolder holder = DocumentManager.factory;
        // Converted to the application context before the first call fixes the shared instance's
        // context.
        Context applicationContext = context.getApplicationContext();
        return (DocumentManager) holder.getInstance(applicationContext);
    }
}
