/*
 * Wraps a DocumentFile so its name, MIME type, parent and read and write flags are each queried at
 * most once, on first access, while exists and delete still go to the DocumentFile on every call.
 * Equality, hashing and ordering use only the document URI, so two wrappers of the same URI are
 * equal and sort together.
 */
package app.storage

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile

class CachedDocumentFile(private val documentFile: DocumentFile, private val context: Context) :
    Comparable<CachedDocumentFile> {

    private val name: String? by lazy { documentFile.name }
    private val mimeType: String? by lazy { documentFile.type }
    /**
     * The parent is wrapped in a new CachedDocumentFile with the same context, and is null when
     * the DocumentFile reports no parent.
     */
    private val parent: CachedDocumentFile? by lazy {
        return@lazy documentFile.parentFile?.let {
            return@let CachedDocumentFile(it, context)
        }
    }
    private val readable: Boolean by lazy { documentFile.canRead() }
    private val writable: Boolean by lazy { documentFile.canWrite() }

    override fun compareTo(other: CachedDocumentFile) = documentFile.uri.compareTo(other.documentFile.uri)
    fun exists() = documentFile.exists()
    fun delete() = documentFile.delete()
    override fun equals(other: Any?) = if (this === other) {
        true
    } else if (javaClass != other?.javaClass) {
        false
    } else {
        documentFile.uri == (other as CachedDocumentFile).documentFile.uri
    }

    override fun hashCode() = documentFile.uri.hashCode()
    override fun toString() = documentFile.toString()

    companion object Factory {
        fun fromSingleUri(context: Context, singleUri: Uri) = DocumentFile.fromSingleUri(
            context,
            singleUri
        )?.let {
            CachedDocumentFile(
                it, context)
        }
    }
}
