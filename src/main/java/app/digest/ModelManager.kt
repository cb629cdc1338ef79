/*
 * Holds the state of one duplicate-image scan and publishes it as LiveData for the UI. startScan
 * clears the counters, the group list and the group store, then starts the DirScanner. The
 * DigestManager and ImageMatcher report each file back through addFile, imageDigestProcessingT and
 * imageMatchProcessingT. analyse and matchImages move the state forward, and finishScan or
 * cancelScan end the run. On construction a coroutine reloads stored groups unless a scan has
 * already begun. groupList is guarded by its own lock, the counters are atomic, and every LiveData
 * write happens on the main thread.
 */
package app.digest

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.livedata.DistinctLiveData
import app.livedata.EphemeralLiveData
import app.livedata.BooleanLiveData
import app.scan.db.ImageGroupStore
import app.singleton.SingletonHolder
import app.taskfragment.ProgressListener
import app.threads.checkMainThread
import com.valsara.picadup.application.AppPreferencesKt.getAppPreferences
import com.valsara.picadup.application.RatePreferencesKt.getRatePreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.util.Date
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max

@Suppress("unused")
class ModelManager private constructor(context: Context) {

    /**
     * The companion passes the private constructor to SingletonHolder, so instances come from its
     * getInstance with a Context.
     */
    companion object Factory : SingletonHolder<ModelManager, Context>(::ModelManager)

    /**
     * startScan sets Scanning, analyse sets Analysing, matchImages sets Matching, and finishScan
     * or cancelScan pass through Done or Cancelled and then settle on Waiting.
     */
    enum class ScanState {
        Waiting, Scanning, Analysing, Matching, Done, Cancelled
    }

    /**
     * True from startScan until finishScan or cancelScan; the restore coroutine and newGroupT read
     * it off the main thread.
     */
    @Volatile private var running = false
    @Volatile private var cancelled = false
    @Volatile private var startTime: Long = 0L
    @Volatile private var endTime: Long = 0L
    private val stateSource = DistinctLiveData(ScanState.Waiting)
    val state: LiveData<ScanState> = stateSource
    private val scanDateSource = MutableLiveData<Date?>()
    val scanDate: LiveData<Date?> = scanDateSource
    private val groupSource = EphemeralLiveData<GroupEvent>()
    val groups: LiveData<GroupEvent> = groupSource
    private val busySource = BooleanLiveData(true)
    val busy : LiveData<Boolean> = busySource
    private val scanDirSource = EphemeralLiveData<File>()
    val scanDir: LiveData<File> = scanDirSource
    private val digestSource = EphemeralLiveData<File>()
    val digest: LiveData<File> = digestSource
    private val matchSource = EphemeralLiveData<File>()
    val match: LiveData<File> = matchSource
    private val progressSource = DistinctLiveData(0)
    val progress: LiveData<Int> = progressSource
    private val messageSource = EphemeralLiveData<DeleteResult>()
    val messages: LiveData<DeleteResult> = messageSource

    private val appSettings = getAppPreferences(context)
    private val mediaStorage = getRatePreferences(context)
    private val groupStore = ImageGroupStore.getInstance(context)
    private val scanner = DirScanner(context, this)
    private val analyzer = DigestManager(context, this)
    private val matcher = ImageMatcher(context, this)
    /**
     * Counts files given to addFile since the last startScan and forms the base of the progress
     * percentage.
     */
    private val totalCounter = AtomicInteger(0)
    /**
     * Sum of group sizes, raised by newGroupT and updateGroupContentT and lowered by deleteGroup,
     * which receives a negative size.
     */
    private val groupContentCounter = AtomicInteger(0)
    /**
     * Every access synchronizes on this list; callers that loop over groups use the groupsSnapshot
     * copy instead.
     */
    private val groupList = ArrayList<ImageGroup>()
    private val selectedCounter = AtomicInteger()
    private val selectedBytesCounter = AtomicLong()
    private val digestCounter = AtomicInteger(0)
    private val matchCounter = AtomicInteger(0)
    /**
     * Non-null only while the constructor's restore coroutine runs; startScan cancels it and
     * updateGroupSelection checks it.
     */
    @Volatile private var scanJob: Job? = null

    init {
        checkMainThread()
        scanJob = GlobalScope.launch {
            val stored = groupStore.getAllGroups()
            for (group in stored) {
                // Restoring stops adding groups once a scan is running; newGroupT checks again
                // under the lock because startScan may set running between the two checks.
                if (!running) {
                    newGroupT(group, group.size, false)
                }
            }
            withContext(Dispatchers.Main) {
                if (!running && stored.isNotEmpty()) {
                    updateScanDate()
                }
                scanJob = null
            }
        }
    }

    /**
     * It writes progressSource.value, so it must run on the main thread; both callers switch to
     * Main first. Example: 10 files added, 5 pending matches, 10 digested and 2 matched gives
     * (10+2)*100/15 = 80.
     */
    private fun updateProgress() {
        val total = totalCounter.get() + matcher.pendingCount
        val pct = if (total == 0) 0 else (digestCounter.get() + matchCounter.get()) * 100 / total
        progressSource.value = pct
    }

    val groupsSnapshot : Array<ImageGroup>
        get() = synchronized(groupList) { groupList.toTypedArray() }

    val totalCount : Int get() = totalCounter.get()

    val groupContentCount : Int get() = groupContentCounter.get()

    val scannedCount : Int get() = totalCounter.get()

    val groupListSize : Int get() = synchronized(groupList) { groupList.size }

    val pendingCount : Int get() = matcher.pendingCount

    val digestCount : Int get() = digestCounter.get()

    val matchCount : Int get() = matchCounter.get()

    val selectedCount : Int get() = selectedCounter.get()

    val selectedBytes : Long get() = selectedBytesCounter.get()

    /**
     * It iterates a copy, so the list lock is not held while each group checks its paths.
     */
    fun hasGroupForRoot(root: String): Boolean {
        for (group in groupsSnapshot) {
            if (group.hasImagesUnder(root)) {
                return true
            }
        }
        return false
    }

    suspend fun imageDigestProcessingT(file: File) {
        // The counter goes up on the calling thread before the switch to Main, so updateProgress
        // reads the new count.
        digestCounter.incrementAndGet()
        withContext(Dispatchers.Main) {
            digestSource.value = file
            updateProgress()
        }
    }

    suspend fun imageMatchProcessingT(file: File) {
        matchCounter.incrementAndGet()
        withContext(Dispatchers.Main) {
            updateProgress()
            matchSource.value = file
        }
    }

    val isRunning : Boolean get() = running

    fun applyImageItem(bean: ImageBean) {
        matcher.process(bean)
    }

    fun addFile(file: File) {
        // The file is counted before it is queued, so the progress base already includes it when
        // its digest is reported.
        totalCounter.incrementAndGet()
        analyzer.enqueue(file)
    }

    /**
     * store is true for groups found by the current scan, which are written to the store first;
     * restored groups pass false.
     */
    internal suspend fun newGroupT(group: ImageGroup, groupSize: Int, store: Boolean) {
        if (store) {
            groupStore.insertGroup(group)
        }
        synchronized(groupList) {
            // A stored group reached after a scan has started is dropped.
            if (!store && running) return
            groupList.add(group)
            groupContentCounter.addAndGet(groupSize)
            // Auto-marking runs under the list lock, and only for groups that are not empty.
            if (groupSize != 0 && appSettings.isAutomaticMark) {
                group.refreshSelection(this)
            }
        }
        // Only newly stored groups emit a GroupEvent; restored ones are added without an event.
        if (store) {
            withContext(Dispatchers.Main) {
                groupSource.value = GroupEvent(group, 1)
            }
        }
    }

    fun updateScanDate() {
        val date = appSettings.lastRun
        // Null when no run time has been saved or when there are no groups to show.
        scanDateSource.value = if (date <= 0L || groupList.isEmpty()) null else Date(date)
    }

    fun analyse() {
        analyzer.start()
        stateSource.value = ScanState.Analysing
    }

    suspend fun scanNewDirectoryT(file: File) {
        withContext(Dispatchers.Main) {
            scanDirSource.value = file
        }
    }

    /**
     * Must be called on the main thread, since it sets LiveData values directly; a second call
     * while running does nothing.
     */
    fun startScan() {
        if (running) {
            return
        }

        running = true
        cancelled = false
        // Stops the restore so groups from the previous run are not added alongside the new ones.
        scanJob?.cancel()
        scanJob = null
        totalCounter.set(0)
        digestCounter.set(0)
        matchCounter.set(0)
        // Under the list's lock, so a stored group that the restore is adding is cleared with its
        // counts.
        synchronized(groupList) {
            groupContentCounter.set(0)
            groupList.clear()
            selectedCounter.set(0)
            selectedBytesCounter.set(0L)
        }
        progressSource.value = 0

        // Clear
        scanner.reset()
        analyzer.reset()
        matcher.reset()
        // The store is emptied so that it holds only the groups this scan inserts.
        groupStore.deleteAll()
        ImageGroup.reset()
        startTime = System.currentTimeMillis()
        endTime = 0L

        // These first
        stateSource.value = ScanState.Scanning
        progressSource.value = 0
        scanner.startScan()
        // The saved run time is the start time, not the finish time.
        appSettings.lastRun = startTime
    }

    /**
     * Progress goes to 0, then to 1..total just before each group is deselected, so the final
     * update arrives before the last group is done.
     */
    suspend fun unmarkAllT(listener: ProgressListener?) {
        val toProcess = groupsSnapshot
        val total = toProcess.size
        var i = 0

        if (listener != null) {
            withContext(Dispatchers.Main) {
                listener.setProgress(total, 0)
            }
        }
        for (group in toProcess) {
            if (listener != null) {
                withContext(Dispatchers.Main) {
                    listener.setProgress(total, ++i)
                }
            }
            group.deselectAll(this)
        }
    }

    fun unmarkU(group: ImageGroup) {
        // Runs in the background, and the caller does not wait for it.
        GlobalScope.launch {
            group.deselectAll(this@ModelManager)
        }
    }

    fun updateGroupContentT(group: ImageGroup, newCount: Int) {
        groupStore.replaceGroup(group)
        // newCount is added to the content count rather than replacing it.
        groupContentCounter.addAndGet(newCount)
        if (appSettings.isAutomaticMark) {
            group.refreshSelection(this)
        }
        GlobalScope.launch(Dispatchers.Main) {
            groupSource.value = GroupEvent(group, 2)
        }
    }

    fun updateGroupSelection(group: ImageGroup) {
        // Skipped while the stored groups are still being loaded
        if (scanJob == null) {
            GlobalScope.launch(Dispatchers.Main.immediate) {
                groupSource.value = GroupEvent(group, 2)
            }
        }
    }

    suspend fun autoMarkAllT(listener: ProgressListener?) {
        val toProcess = groupsSnapshot
        val total = toProcess.size
        var i = 0
        if (listener != null) {
            withContext(Dispatchers.Main) {
                listener.setProgress(total, 0)
            }
        }
        for (group in toProcess) {
            if (listener != null) {
                withContext(Dispatchers.Main) {
                    listener.setProgress(total, ++i)
                }
            }
            group.refreshSelection(this)
        }
    }

    fun autoMarkU(group: ImageGroup) {
        GlobalScope.launch {
            group.refreshSelection(this@ModelManager)
        }
    }

    /**
     * Ignored unless a scan is running and not yet cancelled; it stops all three stages and then
     * resets the state.
     */
    fun cancelScan() {
        if (!running || cancelled) {
            return
        }

        running = false
        cancelled = true
        scanner.stop()
        analyzer.stop()
        matcher.cancel()

        stateSource.value = ScanState.Cancelled
        stateSource.value = ScanState.Waiting
        updateScanDate()
    }

    fun removeGroup(groupBean: ImageGroup) {
        // The size is read before clearImages empties the group; a group of 4 then subtracts 4
        // from the content count through deleteGroup.
        val groupSize = groupBean.size
        groupBean.clearImages(this)
        deleteGroup(groupBean, -groupSize)
    }

    fun countSelected(image: ImageBean, selected: Boolean) {
        val value = if (selected) 1 else -1
        // Selecting adds 1 to the count and the image length to the byte total; deselecting
        // subtracts both.
        selectedCounter.getAndAdd(value)
        selectedBytesCounter.getAndAdd(value.toLong() * image.length)
        GlobalScope.launch(Dispatchers.Main.immediate) {
            busySource.postTrue(true)
        }
    }

    /**
     * Delete all selected.
     */
    suspend fun deleteFilesT(listener: ProgressListener) {
        var totalFiles = 0
        var totalBytes = 0L
        var totalTried = 0

        val toProcess = groupsSnapshot
        val marked = toProcess.count { it.hasSelected() }
        var doneCount = 0
        withContext(Dispatchers.Main) {
            listener.setProgress(marked, 0)
        }
        for (group in toProcess) {
            if (group.hasSelected()) {
                if (listener.isFinished()) {
                    break
                }
                withContext(Dispatchers.Main) {
                    listener.setProgress(marked, ++doneCount)
                }

                // The callback adds each group's tried, deleted and byte counts to the running
                // totals.
                group.deleteImages(this) { tried, deleted, bytes ->
                    totalTried += tried
                    totalFiles += deleted
                    totalBytes += bytes
                }
            }
        }

        // A deletion is recorded only when at least one file was deleted, but a DeleteResult with
        // a null group is always posted.
        GlobalScope.launch(Dispatchers.Main) {
            if (totalFiles > 0) {
                mediaStorage.recordDeletion(totalFiles, totalBytes)
            }
            messageSource.value = DeleteResult(null, totalTried, totalFiles, totalBytes)
        }
    }

    /**
     * Deletes one group's selected images on the calling thread and posts the result with that
     * group attached.
     */
    fun deleteFilesT(group: ImageGroup) {
        var totalFiles = 0
        var totalBytes = 0L
        var totalTried = 0

        group.deleteImages(this) { tried, deleted, bytes ->
            totalTried += tried
            totalFiles += deleted
            totalBytes += bytes
        }

        GlobalScope.launch(Dispatchers.Main) {
            if (totalFiles > 0) {
                mediaStorage.recordDeletion(totalFiles, totalBytes)
            }
            messageSource.value = DeleteResult(group, totalTried, totalFiles, totalBytes)
        }
    }

    fun deleteGroup(group: ImageGroup, groupSize: Int) {
        // The store row is always deleted; the counter and the event follow only if the group was
        // still in the list, so a second call does not subtract twice.
        groupStore.deleteGroup(group)
        synchronized(groupList) {
            if (!groupList.remove(group)) {
                return
            }
        }
        groupContentCounter.addAndGet(groupSize)
        GlobalScope.launch(Dispatchers.Main.immediate) {
            groupSource.value = GroupEvent(group, 3)
        }
    }

    fun matchImages() {
        matcher.start()
        stateSource.value = ScanState.Matching
    }

    /**
     * Stores endTime for scanDurationSeconds, then passes the state through Done to Waiting.
     */
    fun finishScan() {
        running = false

        endTime = System.currentTimeMillis()
        stateSource.value = ScanState.Done
        stateSource.value = ScanState.Waiting
        updateScanDate()
    }

    val scanDurationSeconds : Int
        get() = max(0L, endTime - startTime).toInt() / 1000

    fun findGroupById(groupId: Int): ImageGroup? =
        synchronized(groupList) { groupList.find { it.id == groupId } }
}

/** The one ModelManager, on the application context. */
fun Context.getModelManager(): ModelManager = ModelManager.getInstance(applicationContext)
