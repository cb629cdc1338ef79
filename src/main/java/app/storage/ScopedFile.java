/*
 * Deletes a file through java.io.File first. When that call fails, or reports success while the
 * file still exists, it falls back to a document looked up by absolute path through the shared
 * DocumentManager.
 */
package app.storage;

import android.content.Context;

import java.io.File;

import kotlin.Lazy;
import kotlin.LazyKt;

/**
 * Wraps a {@link File}; deletion falls back to the document tree when a direct delete fails.
 */
public final class ScopedFile {
    private final File file;
    /**
     * Computed on first access, and null for a file with no parent, such as a filesystem root.
     */
    private final Lazy<ScopedFile> parent;

    public ScopedFile(File file) {
        this.file = file;
        this.parent = LazyKt.lazy(() -> {
            File parentFile = ScopedFile.this.getFile().getParentFile();
            return parentFile != null ? new ScopedFile(parentFile) : null;
        });
    }

    public final boolean deleteWithPermission(Context context) {
        boolean allowed = this.file.delete();
        boolean result = false;
        // Success needs both a true return and the file being gone, so a delete that reports true
        // while the file persists still tries the document route.
        if (allowed && !this.file.exists()) {
            result = true;
        }
        if (!result) {
            DocumentManager documentManager = DocumentManagerKt.getDocumentManager(context);
            String absolutePath = this.file.getAbsolutePath();
            CachedDocumentFile documentFile = documentManager.fromPath(absolutePath);
            if (documentFile != null) {
                result = documentFile.delete();
            } else {
                result = false;
            }
        }

        return result;
    }

    public final File getFile() {
        return this.file;
    }
}
