/*
 * Turns a URI or a filesystem path into a CachedDocumentFile bound to one shared context. A path
 * is first converted to a tree document URI and then takes the same single-URI lookup. The one
 * instance comes from the factory on first use, and the first context passed decides it.
 */
package app.storage;

import android.content.Context;
import android.net.Uri;

import app.singleton.SingletonHolder;

/**
 * Resolves {@link CachedDocumentFile} instances from URIs or paths.
 */
public final class DocumentManager {
    public static final DocumentManagerFactory factory = new DocumentManagerFactory();
    // Must be an application context
    private final Context context;

    private DocumentManager(Context context) {
        this.context = context;
    }

    public final CachedDocumentFile fromUri(Uri singleUri) {
        return CachedDocumentFile.Factory.fromSingleUri(this.context, singleUri);
    }

    public final CachedDocumentFile fromPath(String string) {
        return this.fromUri(DocumentUris.INSTANCE.buildTreeDocumentUri(string));
    }

    public static final class DocumentManagerFactory extends SingletonHolder<DocumentManager, Context> {
        private DocumentManagerFactory() {
            super(DocumentManager::new);
        }
    }
}
