/*
 * Builds and inspects content URIs of the external storage documents provider from absolute file
 * paths. StorageVolumes maps each path to its volume label and volume root. In these URIs %3A is
 * the encoded colon that separates the label from the path inside the volume.
 */
package app.storage

import android.net.Uri
import java.util.regex.Matcher
import java.util.regex.Pattern

object DocumentUris {

    private val treeUriPattern = Pattern.compile("^content://com\\.android\\.externalstorage\\.documents/tree/(.+?)%3A(.*)$")
    private var singleDocumentPattern = Pattern.compile("^content://com\\.android\\.externalstorage\\.documents/tree/(.+?)%3A/document/(.+?)%3A(.*)$")
    private val singleFilePattern = Pattern.compile("^content://com\\.android\\.externalstorage\\.documents/document/(.+?)%3A(.*)$")

    /**
     * Returns the URI-encoded path below the volume root, or null when no volume contains it. For
     * root /storage/emulated/0 and path /storage/emulated/0/DCIM/a b, the +1 skips the slash and
     * the result is DCIM%2Fa%20b, while the root itself gives an empty string.
     */
    private fun getRelativePath(path: String): String? {
        val label: String? = StorageVolumes.findLabelForPath(path)
        return if (label != null) {
            val volumePath = StorageVolumes.getPathForLabel(label)
            if (path.length == volumePath!!.length) {
                ""
            } else {
                Uri.encode(path.substring(volumePath.length + 1))
            }
        } else {
            null
        }
    }

    /**
     * True only for a tree document URI whose tree label equals its document label and whose rest
     * has no further %3A, as in tree/primary%3A/document/primary%3ADCIM.
     */
    fun isTreeRootUri(uri: Uri): Boolean {
        val matcher: Matcher = singleDocumentPattern.matcher(uri.toString())
        return when {
            !matcher.matches() -> false
            matcher.group(1) != matcher.group(2) -> false
            else -> !matcher.group(3)!!.contains("%3A")
        }
    }

    fun buildTreeDocumentUri(path: String): Uri {
        val label: String? = StorageVolumes.findLabelForPath(path)
        if (label == null) {
            throw IllegalArgumentException("$path is not a valid storage.")
        } else {
            val relativePath: String? = getRelativePath(path)
            return Uri.Builder()
                .scheme("content")
                .authority("com.android.externalstorage.documents")
                .encodedPath("/tree/$label%3A/document/$label%3A$relativePath")
                .build()
        }
    }

    /**
     * For the volume root itself the built path ends right after label%3A.
     */
    fun buildTreeUri(path: String): Uri {
        val label: String? = StorageVolumes.findLabelForPath(path)
        if (label == null) {
            throw IllegalArgumentException("$path is not a valid storage.")
        } else {
            val relativePath = getRelativePath(path)!!
            return Uri.Builder()
                .scheme("content")
                .authority("com.android.externalstorage.documents")
                .encodedPath("/tree/$label%3A$relativePath")
                .build()
        }
    }
}
