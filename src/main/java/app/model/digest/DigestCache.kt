/*
 * Caches descriptor lists for image files as binary digest files under the app data directory, at
 * the image's absolute path plus a ".dgst" suffix, so the cache tree mirrors where the images
 * live. saveDescriptor writes a digest through writeDescriptor. loadDescriptor reads it back
 * through readDescriptor and rejects it when the image's length or modification time, or the
 * requested version, differ. updateHeader later patches the index and tag in place. First use of
 * the object starts a background cleanup thread, and the cleanup and saveDescriptor share the
 * object's monitor so a new directory is not removed before its file is written.
 */
package app.model.digest

import com.valsara.picadup.application.AppApplication
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile

/**
 * First byte of every digest; readDescriptor rejects any file that does not start with it.
 */
private const val FILE_TAG = 4

object DigestCache {
    /**
     * Runs once, when the object is first initialised, so cleanup starts on the first use of any
     * cache method.
     */
    init{
        Thread(CleanupTask()).start()
    }

    /**
     * Creates missing directories top down by recursing on the parent first; returns true when the
     * path already exists and false as soon as a mkdir fails.
     */
    private fun ensureDirectory(path: String): Boolean {
        val dir = File(path)
        if (!dir.exists()) {
            return ensureDirectory(dir.parent!!) && dir.mkdir()
        }
        return true
    }

    /**
     * Deletes every file and directory under the app data directory, the root included, using an
     * explicit stack instead of recursion.
     */
    fun clearCache() {
        val rootDir = AppApplication.appDataDir
        val stack = mutableListOf<File>()
        stack.add(rootDir)
        while (stack.isNotEmpty()) {
            val dir = stack.removeAt(stack.size - 1)
            dir.listFiles()?.let {
                if (it.isEmpty()) {
                    dir.delete()
                } else {
                    // The non-empty directory goes back on the stack below its subdirectories, so
                    // it is revisited after they are emptied and deleted once it lists no entries.
                    stack.add(dir)
                    it.forEach { f ->
                        if (f.isDirectory) stack.add(f)
                        else f.delete()
                    }
                }
            }
        }
    }

    /**
     * Returns null when the image or its digest is missing, stale, of another version or
     * truncated; a short file makes a DataInputStream read throw EOFException, an IOException
     * caught here.
     */
    fun loadDescriptor(fileName: String, version: Int): DescriptorList? {
        val imageFile = File(fileName)
        if (!imageFile.exists()) return null
        // Example: image /pics/a.jpg maps to appDataDir/pics/a.jpg.dgst.
        val digestFile = File(AppApplication.appDataDir, imageFile.absolutePath + ".dgst")
        return if (!digestFile.exists()) null else try {
            DataInputStream(BufferedInputStream(FileInputStream(digestFile), 8192)).use { input ->
                readDescriptor(input, imageFile, version)
            }
        } catch (e: IOException) {
            null
        }
    }

    /**
     * Reads fields in exactly the order writeDescriptor writes them; any change to one must be
     * mirrored in the other and in updateHeader's offset.
     */
    private fun readDescriptor(input: DataInputStream, imageFile: File, version: Int): DescriptorList? {
        if (input.read() != FILE_TAG) return null
        val index = input.readInt()
        val tag = input.readChar()

        val versionFile = input.readInt()
        // A requested version of zero or less skips the version check.
        if (version > 0 && versionFile != version) return null

        val imageSize = input.readLong()
        // Both length and modification time must match the values stored at save time, so an
        // edited image invalidates its digest.
        if (imageSize != imageFile.length()) return null
        val lastModified = input.readLong()
        if (lastModified != imageFile.lastModified()) return null

        val width = input.readInt()
        val height = input.readInt()
        val descriptorList = DescriptorList(width, height)
        descriptorList.setIndexAndTag(index, tag)
        val size = input.readInt()
        repeat(size) {
            val interestPoint = InterestPoint(
                input.readFloat(),
                input.readFloat(),
                input.readFloat(),
                input.readBoolean()
            )
            // Vector length is stored per descriptor, so each vector is read with its own size.
            val vector = FloatArray(input.readInt()){ input.readFloat() }

            val descriptor = Descriptor(interestPoint, vector, input.readFloat())
            descriptorList.addDescriptor(descriptor)
        }
        // Trailing bytes mean the file is not a valid digest
        return if(input.read() != -1) null else descriptorList
    }

    /**
     * Does nothing when the image is missing, and swallows write errors; a truncated digest then
     * fails to read and loadDescriptor returns null.
     */
    fun saveDescriptor(fileName: String, bean: DescriptorList, version: Int) {
        val imageFile = File(fileName)
        if (!imageFile.exists()) return
        val digestFile = File(AppApplication.appDataDir, imageFile.absolutePath + ".dgst")
        // Under the cache's lock, so the cleanup cannot remove the folder before the file is in it.
        synchronized(this) {
            ensureDirectory(digestFile.parent!!)
            try {
                DataOutputStream(BufferedOutputStream(FileOutputStream(digestFile), 8192)).use { output ->
                    writeDescriptor(output, imageFile, bean, version)
                }
            } catch (e: IOException) { }
        }
    }

    private fun writeDescriptor(output: DataOutputStream, imageFile: File, bean: DescriptorList, version: Int) {
        // Layout: tag byte, index int, tag char, version int, image length and modification time
        // as longs, width, height, descriptor count, then per descriptor x, y, scale, isPositive,
        // vector length, vector floats and orientation.
        output.write(FILE_TAG)
        // Index and tag start unset; they are filled in later by updateHeader
        output.writeInt(-1)
        output.writeChar(0)
        output.writeInt(version)
        output.writeLong(imageFile.length())
        output.writeLong(imageFile.lastModified())
        output.writeInt(bean.width)
        output.writeInt(bean.height)
        val size = bean.size()
        output.writeInt(size)

        for (descriptor in bean) {
            val ip = descriptor.interestPoint
            output.writeFloat(ip.x)
            output.writeFloat(ip.y)
            output.writeFloat(ip.scale)
            output.writeBoolean(ip.isPositive)
            output.writeInt(descriptor.vector.size)
            for(v in descriptor.vector){
                output.writeFloat(v)
            }
            output.writeFloat(descriptor.orientation)
        }
        output.flush()

    }

    /**
     * Overwrites only bytes 1 to 6 of an existing digest, the four-byte index and two-byte char
     * that follow the tag byte; everything else stays as written.
     */
    fun updateHeader(imageFile: File, index: Int, tag: Char) {
        if (!imageFile.exists()) return
        val digestFile = File(AppApplication.appDataDir, imageFile.absolutePath + ".dgst")
        if (!digestFile.exists()) return
        try {
            RandomAccessFile(digestFile, "rw").use { file ->
                // Skip the file tag byte
                file.seek(1)
                file.writeInt(index)
                file.writeChar(tag.code)
            }
        } catch (e: IOException) { }
    }

    // Removes empty cache directories and digests whose source image no longer exists
    private class CleanupTask: Runnable {
        /**
         * Walks the cache tree depth first; unlike clearCache it does not revisit a directory
         * after its children, so a directory emptied in this pass is removed only by a later pass.
         */
        override fun run() {
            val rootDir = AppApplication.appDataDir
            val rootLen = rootDir.absolutePath.length
            val stack = mutableListOf<File>()
            stack.add(rootDir)
            while (!stack.isEmpty()) {
                val dir = stack.removeAt(stack.size - 1)
                dir.listFiles()?.let {
                    if (it.isEmpty()) {
                        // Same lock as saveDescriptor, so a directory created for a new digest is
                        // not deleted before the file lands in it.
                        synchronized(DigestCache) { dir.delete() }
                    } else {
                        it.forEach { f ->
                            if (f.isDirectory) stack.add(f)
                            else {
                                val s = f.absolutePath
                                // Strip the ".dgst" suffix and the cache root to get the image path
                                val res = s.substring(0, s.length - 5).substring(rootLen)
                                // Only the digest is deleted here; a directory this leaves empty
                                // is removed by a later run.
                                if (!File(res).exists()) {
                                    f.delete()
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
