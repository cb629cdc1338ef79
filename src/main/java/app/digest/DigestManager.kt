/*
 * Runs three background workers that drain a shared queue of files, loading a cached descriptor or
 * computing one for each existing file and handing the result to the model manager. enqueue adds
 * files under a lock on the queue. start reads the size limit, launches the workers, then a
 * watcher joins them, clears their slots on the main dispatcher and calls matchImages unless
 * stopped. A worker ends as soon as it finds the queue empty. stop and reset both cancel workers
 * and clear the queue, but only stop blocks later enqueue and start calls.
 */
package app.digest

import android.content.Context
import app.model.digest.DigestCache
import app.model.digest.IntegralImage
import app.model.digest.Surf
import image.loader.BitmapLoader
import com.valsara.picadup.application.AppPreferences
import com.valsara.picadup.application.AppPreferencesKt.getAppPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.util.LinkedList

class DigestManager {
    private val modelManager : ModelManager
    private val appSettings : AppPreferences
    private val digestJobs : Array<Job?>
    private val pendingFiles = LinkedList<File>()
    private var maxImageSize = 0
    /**
     * Written by stop and reset and read from the watcher coroutine, so it is marked volatile.
     */
    @Volatile private var stopped = false

    companion object {
        /**
         * A single instance, held in the companion, is shared by every worker of every manager.
         */
        private val surf = Surf()
    }

    constructor(context : Context, modManager : ModelManager) {
        this.modelManager = modManager
        this.appSettings = getAppPreferences(context)
        // one slot per parallel digest job
        this.digestJobs = arrayOfNulls<Job>(3)
    }

    fun start() {
        if (this.stopped) return
        // Passed as the size to the cache and the loader.
        this.maxImageSize = this.appSettings.getMaxImageSize()
        for (digestIndex in 0 until 3) {
            // A slot is cleared only by the watcher after its job ends, so calling start again
            // before that throws.
            if (null != this.digestJobs[digestIndex]) {
                throw IllegalArgumentException("Digest job already present")
            }
            this.digestJobs[digestIndex] = launchDigestJob()
        }
        GlobalScope.launch {
            for (digestIndex in 0 until 3) {
                // Joins in index order, so slot 2 is cleared only once jobs 0 and 1 have also
                // finished.
                this@DigestManager.digestJobs[digestIndex]!!.join()
                withContext(Dispatchers.Main) {
                    this@DigestManager.digestJobs[digestIndex] = null
                }
            }
            withContext(Dispatchers.Main) {
                if (!stopped) this@DigestManager.modelManager.matchImages()
            }
        }
    }

    private fun launchDigestJob() : Job {
        return GlobalScope.launch {
            if (!isActive) return@launch
            // Removal happens under the queue lock, so two workers never take the same file.
            var currFile = synchronized(pendingFiles) {
                if (pendingFiles.isEmpty()) null else pendingFiles.removeAt(0)
            }
            if (null == currFile) return@launch
            modelManager.imageDigestProcessingT(currFile)
            while(true) {
                if (currFile!!.exists()) {
                    val path = currFile.path

                    var descriptor = DigestCache.loadDescriptor(path, maxImageSize)
                    // On a cache hit the bitmap stays null; on a miss it is loaded, analyzed and
                    // its descriptor saved under the same path and size.
                    var bitmap = if (null == descriptor) {
                        BitmapLoader.INSTANCE.loadBitmap(path, maxImageSize, true)?.let {
                            val integral = IntegralImage(it)
                            descriptor = surf.analyzeS(integral)
                            DigestCache.saveDescriptor(path, descriptor, maxImageSize)
                            it
                        }
                    } else null

                    // If the bitmap fails to load, descriptor stays null and the file is skipped
                    // without a call to the model.
                    descriptor?.let {
                        ImageBean(path, bitmap).apply { setDigest(it) }.also {
                            modelManager.applyImageItem(it)
                        }
                    }
                }

                // Cancellation is checked only between files, so the current file always finishes
                // first.
                if (!isActive) return@launch

                currFile = synchronized(pendingFiles) {
                    if (pendingFiles.isEmpty()) null else pendingFiles.removeAt(0)
                }
                if (null == currFile) return@launch
                modelManager.imageDigestProcessingT(currFile)
            }
        }
    }

    fun enqueue(file : File) {
        if (stopped) return
        synchronized(this.pendingFiles) {
            pendingFiles.add(file)
        }
    }

    fun stop() {
        stopped = true
        digestJobs.forEach { it?.cancel() }
        synchronized(this.pendingFiles) {
            pendingFiles.clear()
        }
    }

    fun reset() {
        stopped = false
        digestJobs.forEach { it?.cancel() }
        synchronized(this.pendingFiles) {
            pendingFiles.clear()
        }
    }
}
