/*
 * Tests the results screen, the group screen and deletion under Robolectric. scan builds a DCIM
 * folder with a photo, a half-size copy, a lower-quality older copy and an unrelated picture, then
 * runs the model manager until it returns to Waiting. openResults waits until all three tiles of
 * the single group are ready to tap. The tests cover marking by check button and by menu,
 * confirmed deletion with its report, toast and return to the main screen, and marking and
 * deleting from the group screen. They also cover a tile reused for a new image, progress cleanup
 * when the view is detached, report texts, closing a group, and a memory card the app may or may
 * not write to.
 */
package com.valsara.picadup

import android.app.Activity
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.UserHandle
import android.os.storage.StorageManager
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.viewpager2.widget.ViewPager2
import app.digest.ImageBean
import app.digest.ModelManager
import app.filetree.FolderModelKt.folderModel
import app.storage.PermissionManagerKt
import com.valsara.picadup.TestDevice.context
import com.valsara.picadup.TestDevice.dialog
import com.valsara.picadup.TestDevice.tapInDialog
import com.valsara.picadup.TestDevice.viewsWithText
import com.valsara.picadup.TestDevice.waitFor
import com.valsara.picadup.activity.GroupActivity
import com.valsara.picadup.activity.MainActivity
import com.valsara.picadup.activity.ResultActivity
import com.valsara.picadup.activity.delete.DeleteReport
import com.valsara.picadup.activity.widget.PhotoView
import com.valsara.picadup.activity.widget.PsychedelicProgress
import com.valsara.picadup.application.AppApplication
import com.valsara.picadup.application.RatePreferencesKt.getRatePreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.StorageVolumeBuilder
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ResultsTest {
    /**
     * Set by scan, and shared by the test that called it.
     */
    private lateinit var manager: ModelManager
    /**
     * Kept in a fixed order: [0] full-size photo.jpg, [1] half-size small.jpg, [2] again.jpg saved
     * at quality 60 and one minute older. Auto-mark is expected to keep [0] and mark [1] and [2].
     */
    private lateinit var copies: List<File>

    /** Scans a folder of [root] holding one photo and two copies of it beside another picture. */
    private fun scan(root: File = TestDevice.primaryStorage()) {
        val folder = File(root, "DCIM")
        val photo = TestDevice.photo(1)
        copies = listOf(
            TestDevice.save(photo, File(folder, "photo.jpg")),
            TestDevice.save(TestDevice.halfSize(photo), File(folder, "small.jpg")),
            TestDevice.save(photo, File(folder, "again.jpg"), 60).apply { setLastModified(lastModified() - 60_000) }
        )
        // other.jpg comes from a different seed, so it forms no group.
        TestDevice.save(TestDevice.photo(2), File(folder, "other.jpg"))
        folderModel(context).selectAll(false)
        manager = ModelManager.getInstance(context)
        manager.startScan()
        // Returns once the manager reports Waiting again; every test reads groups only after this.
        waitFor { manager.state.value == ModelManager.ScanState.Waiting }
    }

    private fun photos(activity: Activity): List<PhotoView> = photos(activity.window.decorView)

    /**
     * Depth-first walk in child order that collects every PhotoView under the view, wherever it
     * sits in the tree.
     */
    private fun photos(view: View): List<PhotoView> = when (view) {
        is PhotoView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { photos(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * The check button is a sibling of the photo inside the same tile, so it is looked up from the
     * photo's parent.
     */
    private fun check(photo: PhotoView) = (photo.parent as View).findViewById<ImageButton>(R.id.imageCheck)

    private fun openResults(): ResultActivity {
        val results = Robolectric.buildActivity(ResultActivity::class.java).setup().get()
        // Tiles bind asynchronously. Until all three exist and their check buttons are enabled, a
        // tap might not register.
        waitFor { photos(results).size == 3 && photos(results).all { check(it).isEnabled } }
        return results
    }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun marksFollowTheCheckButtonsAndTheMenu() {
        TestDevice.resetApp()
        scan()
        val results = openResults()
        assertEquals("3 images in 1 group", text(results, R.id.photoCount))

        // The tile is found by the file its bean holds, not by position, because the order on
        // screen is not assumed.
        val small = photos(results).single { it.imageBean!!.file == copies[1] }
        check(small).performClick()
        assertTrue(check(small).isSelected)
        // With one mark the summary uses the singular "image".
        assertTrue(text(results, R.id.photoMarked).startsWith("1 marked image, "))

        // Auto-mark runs asynchronously. It must mark two copies and leave the full-size photo.jpg
        // unmarked.
        results.onOptionsItemSelected(RoboMenuItem(R.id.actionAutoMark))
        waitFor { manager.selectedCount == 2 }
        assertFalse(copies[0].path in manager.groupsSnapshot[0].filter { it.isSelected }.map { it.path })
        // Unmark clears every mark, and the summary goes back to the plural form with zero.
        results.onOptionsItemSelected(RoboMenuItem(R.id.actionUnmark))
        waitFor { manager.selectedCount == 0 }
        assertTrue(text(results, R.id.photoMarked).startsWith("0 marked images"))
    }

    @Test
    fun deletingTheMarkedCopiesReportsAndEmptiesTheResults() {
        TestDevice.resetApp()
        // With auto-mark on before the scan, the copies are already marked when the scan ends, so
        // selectedCount is 2 before any screen opens.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(context.getString(R.string.prefAutoMarkKey), true).commit()
        scan()
        assertEquals(2, manager.selectedCount)
        val results = openResults()

        results.findViewById<View>(R.id.deleteButton).performClick()
        assertTrue(viewsWithText(dialog()!!, results.getString(R.string.SureDelete)).isNotEmpty())
        // Ticks "Don't ask again" before confirming. The last assertion checks that this turned
        // the confirmation preference off.
        tapInDialog("Don't ask again")
        tapInDialog(results.getString(R.string.YesDelete))
        // Deletion completes off the main thread; the group list empties once both marked copies
        // are gone.
        waitFor { manager.groupListSize == 0 }

        // Only the full-size photo.jpg survives.
        assertEquals(listOf(true, false, false), copies.map { it.exists() })
        // Only the part of the toast before the first comma is compared.
        assertEquals("2 photos deleted", ShadowToast.getTextOfLatestToast().substringBefore(","))
        // The deleted photos are added to the rating counters.
        assertEquals(2, getRatePreferences(context).deletedCount)
        // With no groups left, the results screen starts the main screen.
        assertEquals(MainActivity::class.java.name, TestDevice.startedScreen(results))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // After the results are emptied, the main screen shows no scan date and hides the
        // show-results button.
        assertEquals("", text(main, R.id.scanDate))
        assertFalse(main.findViewById<View>(R.id.showResults).isShown)
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.prefConfirmDeletionKey), true))
    }

    @Test
    fun aPhotoOpensItsGroupWhereTheGroupAloneIsMarkedAndDeleted() {
        TestDevice.resetApp()
        scan()
        val results = openResults()
        results.findViewById<View>(R.id.deleteButton).performClick()
        // With nothing marked, the delete button opens no dialog.
        assertNull(dialog())

        (photos(results).single { it.imageBean!!.file == copies[1] }.parent.parent as View).performClick()
        val intent = shadowOf(results).nextStartedActivity
        assertEquals(GroupActivity::class.java.name, intent.component!!.className)
        val group = Robolectric.buildActivity(GroupActivity::class.java, intent).setup().get()
        // The pager opens on the photo that was clicked, at that photo's index in the group.
        assertEquals(manager.groupsSnapshot[0].indexOfPath(copies[1].path), group.findViewById<ViewPager2>(R.id.pager).currentItem)

        group.onOptionsItemSelected(RoboMenuItem(R.id.actionAutoMark))
        waitFor { manager.selectedCount == 2 }
        // Deleting from the group screen acts on this group only, and the screen finishes when the
        // delete is done.
        group.onOptionsItemSelected(RoboMenuItem(R.id.actionDelete))
        tapInDialog(group.getString(R.string.YesDelete))
        waitFor { group.isFinishing }
        assertEquals(listOf(true, false, false), copies.map { it.exists() })
        assertEquals(0, manager.groupListSize)
    }

    @Test
    fun unmarkedGroupsReusedTilesAndRemovedProgressShowTheirOwnState() {
        TestDevice.resetApp()
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(context.getString(R.string.prefAutoMarkKey), true).commit()
        scan()
        val group = manager.groupsSnapshot[0]
        val seen = ArrayList<Boolean>()
        // Records whether each group event still has a selection. After deselectAll exactly one
        // event is expected, with nothing selected.
        manager.groups.observeForever { it?.let { seen.add(it.group.hasSelected()) } }
        group.deselectAll(manager)
        assertEquals(listOf(false), seen)

        val results = Robolectric.buildActivity(ResultActivity::class.java).setup().get()
        // A standalone tile, not attached to any list, so only the setImage calls below affect it.
        val tile = PhotoView(results, null)
        val picture = TestDevice.photo(3, 64, 48)
        val earlier = ImageBean(copies[0].path)
        // The tile first gets a bean whose bitmap must be loaded, then at once a bean that already
        // carries a bitmap.
        tile.setImage(earlier, 1)
        tile.setImage(ImageBean(copies[1].path, picture), 100)
        var loaded = false
        // Loads the first bean's bitmap directly at screen width and waits for the callback, so
        // any late result for that bean has had its chance to reach the tile.
        earlier.getBitmapU(AppApplication.screenSize.x) { _, _ -> loaded = true }
        waitFor { loaded }
        // The tile must still show the second bean's bitmap instance and not the late result of
        // the first.
        assertTrue((tile.drawable as BitmapDrawable).bitmap === picture)

        val progress = results.findViewById<PsychedelicProgress>(R.id.progress)
        // Starting the progress creates its animation job; removing the view from its parent must
        // clear it again, which the reflective read checks.
        progress.start()
        (progress.parent as ViewGroup).removeView(progress)
        assertNull(PsychedelicProgress::class.java.getDeclaredField("animationJob").apply { isAccessible = true }.get(progress))
    }

    @Test
    fun aReportTellsWhatCouldNotBeDeleted() {
        TestDevice.resetApp()
        // The primary storage volume is in place before the activity is created.
        TestDevice.primaryStorage()
        val activity = Robolectric.buildActivity(ResultActivity::class.java).setup().get()
        // 3 photos attempted, 1 deleted, 1 048 576 bytes freed. The report shows 3 − 1 = 2 not
        // deleted and 1.0 MB freed.
        DeleteReport.INSTANCE.showDeleteStats(activity, 3, 1, 1024 * 1024)
        assertTrue(viewsWithText(dialog()!!, "2 photos not deleted, 1 photo deleted, 1.0 MB freed.").isNotEmpty())
        tapInDialog(activity.getString(R.string.close))
        // Nothing deleted out of 2 gives the NoDelete text instead. Neither report uses a toast.
        DeleteReport.INSTANCE.showDeleteStats(activity, 2, 0, 0)
        assertTrue(viewsWithText(dialog()!!, activity.getString(R.string.NoDelete)).isNotEmpty())
        assertNull(ShadowToast.getLatestToast())
    }

    @Test
    fun closingAGroupTakesItAway() {
        TestDevice.resetApp()
        scan()
        val results = openResults()
        // The close button is the only view on screen with the close text.
        viewsWithText(results.window.decorView, results.getString(R.string.close)).single().performClick()
        waitFor { photos(results).isEmpty() }
        assertEquals(0, manager.groupListSize)
        // Closing only removes the group from the results; all three files remain.
        assertEquals(listOf(true, true, true), copies.map { it.exists() })
    }

    /** Scans a memory card beside the phone's storage, to which the app has write access or not. */
    private fun scanCard(access: Int) {
        TestDevice.resetApp()
        TestDevice.primaryStorage()
        // resetApp has just dropped the permission manager, so this call builds it around a
        // context that answers every URI check with access. It has to come before anything else
        // creates the manager.
        PermissionManagerKt.getPermissionManager(object : ContextWrapper(context) {
            override fun getApplicationContext() = this
            override fun checkUriPermission(uri: Uri?, pid: Int, uid: Int, modeFlags: Int) = access
        })
        // A temporary folder serves as the card's storage.
        val card = java.nio.file.Files.createTempDirectory("card").toFile()
        // A removable, non-primary volume sits beside the primary one, so the scanned folder is on
        // the card.
        shadowOf(context.getSystemService(StorageManager::class.java)).addStorageVolume(
            StorageVolumeBuilder("1234-5678", card, "Card", UserHandle.getUserHandleForUid(0), "mounted").setFsUuid("1234-5678").setIsPrimary(false).setIsRemovable(true).build()
        )
        // Auto-mark on, so the card copies are marked as soon as the scan ends.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(context.getString(R.string.prefAutoMarkKey), true).commit()
        scan(card)
    }

    @Test
    fun aGroupOnAWritableCardGoesStraightToTheConfirmation() {
        scanCard(PackageManager.PERMISSION_GRANTED)
        // The group screen is opened directly, with the group's id and the full-size photo's path
        // as extras.
        val intent = Intent(context, GroupActivity::class.java).putExtra("GroupId", manager.groupsSnapshot[0].id).putExtra("ImageId", copies[0].path)
        val group = Robolectric.buildActivity(GroupActivity::class.java, intent).setup().get()
        group.onOptionsItemSelected(RoboMenuItem(R.id.actionDelete))
        // With write access granted, delete goes straight to the group confirmation without a
        // permission step.
        assertTrue(viewsWithText(dialog()!!, group.getString(R.string.SureDeleteGroup)).isNotEmpty())
    }

    @Test
    fun markedCopiesOnALockedCardAskForTheCardFirst() {
        scanCard(PackageManager.PERMISSION_DENIED)
        val results = openResults()

        results.findViewById<View>(R.id.deleteButton).performClick()
        // Without access, delete first explains that permission is needed.
        assertTrue(viewsWithText(dialog()!!, results.getString(R.string.permNeeded)).isNotEmpty())
        tapInDialog(results.getString(R.string.Next))
        val picker = shadowOf(results).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)
        // Next opens the system document-tree picker with request code 316, the same code
        // MainActivityTest routes back to a pending picker.
        assertEquals(316, picker.requestCode)

        results.findViewById<View>(R.id.deleteButton).performClick()
        // While the picker's answer is pending, a second delete tap opens no dialog and deletes
        // nothing.
        assertNull(dialog())
        assertTrue(copies.all { it.exists() })
    }
}
