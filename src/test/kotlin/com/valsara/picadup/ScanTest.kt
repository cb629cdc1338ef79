/*
 * Runs the model manager's scan end to end under Robolectric. Before each test, the full-size
 * photo, a half-size copy in a subfolder, a quality-60 copy and a copy turned 90° are saved beside
 * three unrelated pictures. The first test records every state and group event and checks that the
 * group is stored. It then drops only the manager and checks that a new one restores the group.
 * The second test cancels at once and checks the shorter state sequence.
 */
package com.valsara.picadup

import app.digest.GroupEvent
import app.digest.ModelManager
import app.digest.ModelManager.ScanState
import app.filetree.FolderModelKt.folderModel
import app.scan.db.ImageGroupStore
import com.valsara.picadup.TestDevice.context
import com.valsara.picadup.TestDevice.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScanTest {
    private lateinit var pictures: File
    /**
     * Absolute paths sorted, so the group's paths must come out in the same sorted order to
     * compare equal.
     */
    private lateinit var copies: List<String>

    @Before
    fun setUp() {
        TestDevice.resetApp()
        pictures = File(TestDevice.primaryStorage(), "DCIM")
        val photo = TestDevice.photo(1)
        copies = listOf(
            TestDevice.save(photo, File(pictures, "photo.jpg")),
            TestDevice.save(TestDevice.halfSize(photo), File(pictures, "half/photo.jpg")),
            TestDevice.save(photo, File(pictures, "photo-q60.jpg"), 60),
            TestDevice.save(TestDevice.turned(photo), File(pictures, "turned.jpg"))
        ).map { it.absolutePath }.sorted()
        // Seeds 2 to 4 give three pictures unlike photo 1 and unlike each other, so none of them
        // joins a group.
        for (seed in 2L..4L) TestDevice.save(TestDevice.photo(seed), File(pictures, "other$seed.jpg"))
        folderModel(context).selectAll(false)
    }

    @Test
    fun scanGroupsTheCopiesOfOnePhotoAndStoresThem() {
        val manager = ModelManager.getInstance(context)
        val states = ArrayList<ScanState>()
        val events = ArrayList<GroupEvent>()
        // Observers are attached before startScan, so the first recorded state is the initial
        // Waiting.
        manager.state.observeForever { states.add(it) }
        manager.groups.observeForever { it?.let(events::add) }

        manager.startScan()
        // Six states make up a full run, from Waiting through Done and back to Waiting.
        waitFor { states.size >= 6 }

        assertEquals(listOf(ScanState.Waiting, ScanState.Scanning, ScanState.Analysing, ScanState.Matching, ScanState.Done, ScanState.Waiting), states)
        assertEquals(100, manager.progress.value)
        assertEquals(1, events.size)
        // Exactly one group, holding all four versions, so resizing, recompression and rotation
        // all still match.
        assertEquals(copies, events[0].group.map { it.path })
        // The group is also written to the store with the same paths.
        assertEquals(listOf(copies), ImageGroupStore.getInstance(context).getAllGroups().map { group -> group.map { it.path } })

        // Only the manager is dropped; the store keeps its groups for the new instance to read.
        TestDevice.resetApp(listOf(ModelManager.Factory))
        val restored = ModelManager.getInstance(context)
        waitFor { restored.groupListSize == 1 }
        assertEquals(copies, restored.groupsSnapshot[0].map { it.path })
    }

    @Test
    fun cancelledScanEndsWithoutDone() {
        val manager = ModelManager.getInstance(context)
        val states = ArrayList<ScanState>()
        manager.state.observeForever { states.add(it) }

        manager.startScan()
        // Cancelled straight after starting, so the scan never reaches analysing.
        manager.cancelScan()
        // There is no condition to wait on, so the main looper is run 50 times with 20 ms pauses,
        // about one second in all, giving late states time to appear.
        repeat(50) { waitFor { true }; Thread.sleep(20) }

        assertEquals(listOf(ScanState.Waiting, ScanState.Scanning, ScanState.Cancelled, ScanState.Waiting), states)
        assertFalse(manager.isRunning)
    }
}
