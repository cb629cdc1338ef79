/*
 * Scans the folders from the folder model for image files on five coroutines that take folders
 * from one iterator, handing each folder and each matching file to the ModelManager, and calls its
 * analyse once every job has finished. startScan fills the job slots and launches a watcher that
 * joins the jobs in index order, clears each slot on the main dispatcher and then checks the
 * stopped flag there before analysing. stop cancels the jobs and sets that flag so the watcher
 * skips analysis, while reset cancels them and clears the flag.
 */
package app.digest

import android.content.Context
import android.os.Build
import app.filetree.FolderModelKt.folderModel
import com.valsara.picadup.application.AppPreferences
import com.valsara.picadup.application.AppPreferencesKt.getAppPreferences
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DirScanner(context: Context, private val manager: ModelManager) {
    private val fileFinder = folderModel(context)
    /**
     * One slot per concurrent scan job, so the array size sets how many jobs run; a slot stays
     * filled until the watcher has joined that job.
     */
    private val scanJobs = arrayOfNulls<Job>(5)
    /**
     * Read on the main dispatcher after all jobs have joined; when true, analyse is skipped for
     * that scan.
     */
    private var stopped = false
    private val settings: AppPreferences = getAppPreferences(context)

    fun stop() {
        stopped = true
        scanJobs.forEach { it?.cancel() }
    }

    fun reset() {
        stopped = false
        scanJobs.forEach { it?.cancel() }
    }

    fun startScan() {
        // All jobs draw from this one iterator, so each folder is scanned by only one of them.
        val fileIter = fileFinder.selectedFiles(settings.isScanHidden)

        for (i in scanJobs.indices) {
            // A filled slot means the watcher of an earlier scan has not yet joined and cleared
            // that job.
            if (scanJobs[i] != null) {
                throw IllegalArgumentException("Scan dir job already present")
            }

            scanJobs[i] = startScanJob(fileIter)
        }

        // Wait for every scan job, then start the analysis unless scanning was stopped.
        GlobalScope.launch {
            scanJobs.forEachIndexed { idx, job ->
                job!!.join()
                withContext(Dispatchers.Main) {
                    // Slots are cleared on the main thread one at a time, in index order, as each
                    // join returns.
                    scanJobs[idx] = null
                }
            }

            withContext(Dispatchers.Main) {
                if (!stopped) {
                    manager.analyse()
                }
            }
        }
    }

    private fun startScanJob(iterator: Iterator<File>): Job {
        return GlobalScope.launch {
            // A job cancelled before its body starts exits without taking a folder.
            if (!isActive) {
                return@launch
            }

            while (true) {
                // The iterator is shared by all scan jobs.
                val folder = synchronized(iterator) {
                    if (iterator.hasNext()) iterator.next() else null
                } ?: break

                manager.scanNewDirectoryT(folder)

                // listFiles gives null for an unreadable folder, which is then skipped after being
                // reported to the manager.
                val files = folder.listFiles()
                if (files != null) {
                    for (file in files) {
                        if (!isActive) {
                            return@launch
                        }

                        if (file.isDirectory) {
                            continue
                        }

                        // Lower-casing with the root locale makes the match case-insensitive, e.g.
                        // PHOTO.JPG matches .jpg.
                        val name = file.name.lowercase(Locale.ROOT)
                        for (ext in IMAGE_EXTENSIONS) {
                            if (name.endsWith(ext)) {
                                manager.addFile(file)
                                break
                            }
                        }
                    }
                }

                // Checked again between folders, so a cancelled job takes no further folder.
                if (!isActive) {
                    return@launch
                }
            }
        }
    }

    companion object {
        /**
         * HEIC and HEIF are matched only on Android Q and later.
         */
        private val IMAGE_EXTENSIONS = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            arrayOf(".jpg", ".jpeg", ".png", ".bmp", ".webp")
        else
            arrayOf(".jpg", ".jpeg", ".png", ".bmp", ".webp", ".heic", ".heif")
    }
}
