/*
 * Drives the folder picker activity in Robolectric over a root holding DCIM/Camera, DCIM/Trips and
 * Pictures/Saved. Clicking a row's name opens that folder, and clicking its check box changes the
 * selection. Back climbs one level or leaves from the top, and confirm ends with RESULT_OK.
 * Afterwards the tests read the stored choice through folderModel, so the picker and the model
 * must agree on the selection. row locates a folder's row as the parent of its name view.
 */
package com.valsara.picadup

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import app.digest.ModelManager
import app.filetree.FileTree.SelectState
import app.filetree.FolderModelKt.folderModel
import com.norrifen.folderselection.activity.FolderSelectionActivity
import com.norrifen.folderselection.activity.fragments.FolderListFragment
import com.norrifen.folderselection.activity.fragments.ThreeStateCheckBox
import com.valsara.picadup.TestDevice.context
import com.valsara.picadup.TestDevice.viewsWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FolderSelectionTest {
    private lateinit var root: File

    @Before
    fun setUp() {
        TestDevice.resetApp()
        root = TestDevice.primaryStorage()
        for (path in listOf("DCIM/Camera", "DCIM/Trips", "Pictures/Saved")) File(root, path).mkdirs()
    }

    /**
     * Runs whatever is due on the main looper without moving its clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The row of the folder list that shows [label]. */
    private fun row(activity: Activity, label: String): View =
        viewsWithText(activity.window.decorView, label).single { it.id == R.id.folder_name }.parent as View

    @Test
    fun tickingSomeSubfoldersSelectsExactlyThem() {
        val intent = Intent(context, FolderSelectionActivity::class.java).putExtra("ScanHidden", false)
        val controller = Robolectric.buildActivity(FolderSelectionActivity::class.java, intent).setup()
        val activity = controller.get()
        idle()
        // The list starts at "/", where the storage volume appears as Phone.
        assertEquals("/", activity.findViewById<TextView>(R.id.parentDirName).text.toString())

        row(activity, "Phone").findViewById<View>(R.id.folder_name).performClick()
        idle()
        row(activity, "DCIM").findViewById<View>(R.id.folder_name).performClick()
        idle()
        assertEquals("/Phone/DCIM", activity.findViewById<TextView>(R.id.parentDirName).text.toString())
        // Ticking only Camera leaves the all box checked but faded, which is the partial look.
        row(activity, "Camera").findViewById<View>(R.id.folder_check).performClick()
        val allCheck = activity.findViewById<ThreeStateCheckBox>(R.id.allCheck)
        assertTrue(allCheck.isChecked && allCheck.alpha < 1f)

        // Back returns to /Phone. There DCIM has the same partial look, and the model holds
        // Partial for it.
        activity.onBackPressed()
        idle()
        val dcim = row(activity, "DCIM").findViewById<CheckBox>(R.id.folder_check)
        assertTrue(dcim.isChecked && dcim.alpha < 1f)
        assertEquals(SelectState.Partial, folderModel(context).getSubFolders("/Phone", false)["/Phone/DCIM"])

        activity.findViewById<View>(R.id.confirmButton).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val selected = folderModel(context).selectedFiles(false).asSequence().toList()
        // Confirming stores exactly Camera, not DCIM or its other subfolders.
        assertEquals(listOf(File(root, "DCIM/Camera")), selected)

        // The files are written after confirming. Only DCIM/Camera/a.jpg lies in the selection, so
        // the scan counts one even though no file holds a real picture.
        for (path in listOf("top.jpg", "DCIM/Camera/a.jpg", "DCIM/Trips/b.jpg")) File(root, path).writeText("not a picture")
        val manager = ModelManager.getInstance(context)
        manager.startScan()
        // Polls until the manager stops running before reading its count.
        TestDevice.waitFor { !manager.isRunning }
        assertEquals(1, manager.scannedCount)
    }

    @Test
    fun turningTheScreenStaysInTheSubfolder() {
        val controller = Robolectric.buildActivity(FolderSelectionActivity::class.java).setup()
        idle()
        row(controller.get(), "Phone").findViewById<View>(R.id.folder_name).performClick()
        idle()
        // recreate rebuilds the activity as a screen turn does. The list must reopen at /Phone
        // with one list fragment, not two stacked.
        controller.recreate()
        idle()
        val activity = controller.get()
        assertEquals("/Phone", activity.findViewById<TextView>(R.id.parentDirName).text.toString())
        // Keeps only the names shown on screen: DCIM and Pictures are listed, and Phone is not.
        assertEquals(listOf("DCIM", "Pictures"), listOf("DCIM", "Pictures", "Phone").filter { viewsWithText(activity.window.decorView, it).any { v -> v.isShown } })
        assertEquals(1, activity.supportFragmentManager.fragments.count { it is FolderListFragment })
    }

    @Test
    fun backAtTheRootLeavesKeepingTheSelection() {
        val activity = Robolectric.buildActivity(FolderSelectionActivity::class.java).setup().get()
        idle()
        // Phone is ticked and back pressed at the root, so the picker finishes with
        // RESULT_CANCELED. The tick is kept anyway, and the root and its two folders lead the
        // selection.
        row(activity, "Phone").findViewById<View>(R.id.folder_check).performClick()
        activity.onBackPressed()

        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        assertEquals(listOf(root, File(root, "DCIM"), File(root, "Pictures")), folderModel(context).selectedFiles(false).asSequence().take(3).toList())
    }
}
