/*
 * Tests FileTree's folder selection on a root holding DCIM with Camera, Trips and a hidden
 * .thumbnails, plus Pictures. applyStates takes the state map of one folder. As these maps are
 * used, "." is the folder's own files, ".." the folder with everything below it, and other keys
 * are subfolder paths under /Phone. selectedFiles then lists the folders to scan, and
 * getSubFolders reports each child's state in the same form.
 */
package com.valsara.picadup

import app.filetree.FileTree
import app.filetree.FileTree.SelectState.All
import app.filetree.FileTree.SelectState.None
import app.filetree.FileTree.SelectState.Partial
import app.filetree.FolderModelKt.folderModel
import com.valsara.picadup.TestDevice.context
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FileTreeTest {
    private lateinit var root: File
    private lateinit var tree: FileTree

    @Before
    fun setUp() {
        TestDevice.resetApp()
        root = TestDevice.primaryStorage()
        for (path in listOf("DCIM/Camera", "DCIM/Trips", "DCIM/.thumbnails", "Pictures")) File(root, path).mkdirs()
        tree = folderModel(context)
    }

    /**
     * Paths are taken relative to the root, so the root's own files show as the empty string.
     * hidden is passed through as given.
     */
    private fun selected(hidden: Boolean = false) = tree.selectedFiles(hidden).asSequence().map { it.relativeTo(root).path }.toList()

    @Test
    fun folderAloneIsScannedWithoutItsSubfolders() {
        // DCIM's own files are ticked but none of its subfolders. Only DCIM is selected, and from
        // /Phone it reads Partial.
        tree.applyStates(hashMapOf("." to All, ".." to None), "/Phone/DCIM", false)
        assertEquals(listOf("DCIM"), selected())
        assertEquals(Partial, tree.getSubFolders("/Phone", false)["/Phone/DCIM"])
    }

    @Test
    fun tickingTheLastSubfolderMakesTheFolderWhole() {
        // Ticking only Camera selects DCIM and Camera, and DCIM stays Partial.
        tree.applyStates(hashMapOf("." to All, ".." to Partial, "/Phone/DCIM/Camera" to All, "/Phone/DCIM/Trips" to None), "/Phone/DCIM", false)
        assertEquals(listOf("DCIM", "DCIM/Camera"), selected())
        assertEquals(Partial, tree.getSubFolders("/Phone", false)["/Phone/DCIM"])

        // Making Trips whole ticks every visible subfolder, so DCIM turns All. The hidden
        // .thumbnails is listed only when hidden folders are asked for.
        tree.applyStates(hashMapOf("." to All, ".." to All), "/Phone/DCIM/Trips", false)
        assertEquals(All, tree.getSubFolders("/Phone", false)["/Phone/DCIM"])
        assertEquals(listOf("DCIM", "DCIM/Camera", "DCIM/Trips"), selected().sorted())
        assertEquals(listOf("DCIM", "DCIM/.thumbnails", "DCIM/Camera", "DCIM/Trips"), selected(true).sorted())
    }

    @Test
    fun untickingAFolderOwnFilesUnderAWholeSelectionKeepsItsSubfolders() {
        tree.selectAll(false)
        // Unticking only DCIM's own files keeps its subfolders and everything else, including the
        // root's own files.
        tree.applyStates(hashMapOf("." to None, ".." to All), "/Phone/DCIM", false)
        assertEquals(listOf("", "DCIM/Camera", "DCIM/Trips", "Pictures"), selected().sorted())
    }

    @Test
    fun swappingTheOnlyTickedSubfolderKeepsTheNewOne() {
        // The first map ticks Camera. The second unticks Camera and ticks Trips, and only Trips
        // must remain.
        tree.applyStates(hashMapOf("." to None, ".." to Partial, "/Phone/DCIM/Camera" to All, "/Phone/DCIM/Trips" to None), "/Phone/DCIM", false)
        // In the list's order, as the folder screen hands it over
        tree.applyStates(sortedMapOf("." to None, ".." to Partial, "/Phone/DCIM/Camera" to None, "/Phone/DCIM/Trips" to All), "/Phone/DCIM", false)
        assertEquals(listOf("DCIM/Trips"), selected())
    }

    @Test
    fun untickingOneFolderUnderAWholeSelectionKeepsTheOthers() {
        tree.selectAll(false)
        // Unticking DCIM entirely leaves the root's files and Pictures. /Phone then reads Partial
        // overall, with its own files still All.
        tree.applyStates(hashMapOf("." to None, ".." to None), "/Phone/DCIM", false)
        assertEquals(listOf("", "Pictures"), selected())
        assertEquals(mapOf("/Phone/DCIM" to None, "/Phone/Pictures" to All, "." to All, ".." to Partial), tree.getSubFolders("/Phone", false))
    }
}
