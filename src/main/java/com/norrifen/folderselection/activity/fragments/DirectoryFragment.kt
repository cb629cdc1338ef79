/*
 * Shows the folder being browsed at the top and swaps a FolderListFragment below it for that
 * folder's children, moving down and up a path built from File.separator. Before every move, and
 * when the host closes, saveSelection writes the list's per-child states into the FileTree model.
 * It adds one entry for the current folder's own files and one for the list as a whole. The
 * current path survives recreation through the saved bundle. updateAllCheck and syncAllCheck are
 * public so other code can refresh the header check box from the list.
 */
package com.norrifen.folderselection.activity.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.lib.folders.AnimIds
import app.resources.ResourceIds
import app.lib.folders.ViewIds
import app.filetree.FileTree
import app.filetree.FolderModelKt.folderModel
import com.norrifen.folderselection.activity.FolderSelectionActivity
import java.io.File

class DirectoryFragment : Fragment() {

    /**
     * FolderSelectionActivity implements this by finding the fragment in its container.
     */
    interface DirectoryHost {
        val directoryFragment: DirectoryFragment
    }

    private lateinit var parentRep: TextView

    private lateinit var imageFolderLayout: LinearLayout
    private lateinit var imageSelect: CheckBox
    private lateinit var allCheck: ThreeStateCheckBox

    private lateinit var currentListFragment: FolderListFragment
    private lateinit var folderModel: FileTree

    /**
     * Absolute path of the folder on screen; the root is the bare separator, never an empty
     * string.
     */
    private var directory = SEP
    /**
     * Passed to every new list fragment and to the model when saving; copied from the activity on
     * attach.
     */
    var scanHidden = false

    private fun refreshViews() {
        // The file-selection row is hidden at the root but keeps its layout space.
        imageFolderLayout.visibility = if (SEP == directory) View.INVISIBLE else View.VISIBLE
        parentRep.text = directory
        imageSelect.setChecked(folderModel.isFolderSelected(directory))
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("Folder", directory)
    }

    fun navigateUp(): Boolean {
        // Must run before directory changes, because saveSelection stores states under the current
        // directory.
        saveSelection()

        if (SEP == directory) {
            return false
        } else {
            // Example: "/a/b" cuts at index 2 to "/a"; "/a" cuts at index 0 to "", which the next
            // line turns back into the root separator.
            val lastSeparator = directory.lastIndexOf(SEP)
            directory = directory.substring(0, lastSeparator)
            if ("" == directory) directory = SEP

            val transaction = requireActivity().supportFragmentManager.beginTransaction()
            transaction.setCustomAnimations(AnimIds.enterBack, AnimIds.exitBack)
            currentListFragment = FolderListFragment.newInstance(directory, scanHidden)
            transaction.replace(ViewIds.folderListContainer, currentListFragment)
            transaction.commit()

            refreshViews()
            return true
        }
    }

    fun updateAllCheck() {
        // The header box mirrors the list's combined state and is hidden when the list has no
        // folders.
        allCheck.setCheckState(currentListFragment.folderState)
        val count = currentListFragment.folderCount
        allCheck.visibility = if (count == 0) View.INVISIBLE else View.VISIBLE
    }

    /**
     * Same as updateAllCheck but leaves visibility as it is.
     */
    fun syncAllCheck() {
        allCheck.setCheckState(currentListFragment.folderState)
    }

    /**
     * Precondition: subFolder is a full path such as "/a/b". It is stored as given, and navigateUp
     * splits it at its last separator.
     */
    fun navigateTo(subFolder: String) {
        saveSelection()

        directory = subFolder

        val transaction = requireActivity().supportFragmentManager.beginTransaction()
        transaction.setCustomAnimations(AnimIds.enterForward, AnimIds.exitForward)
        currentListFragment = FolderListFragment.newInstance(directory, scanHidden)
        transaction.replace(ViewIds.folderListContainer, currentListFragment)
        transaction.commit()

        refreshViews()
    }

    fun saveSelection() {
        // Adds two keys to the list's per-child map: "." for this folder's own files, from the row
        // check box, and ".." for the combined list state. The model then applies them all under
        // the current directory.
        val states = currentListFragment.selectedStates
        states["."] = if (imageSelect.isChecked) FileTree.SelectState.All else FileTree.SelectState.None
        states[".."] = currentListFragment.folderState
        folderModel.applyStates(states, directory, scanHidden)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        folderModel = folderModel(context)
        // Only this activity supplies the flag; any other host leaves the current value.
        if (context is FolderSelectionActivity) {
            scanHidden = context.scanHidden
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(ResourceIds.fragmentDirectory, container, false)
        imageFolderLayout = view.findViewById(ViewIds.fileFolderLayout)
        imageSelect = view.findViewById(ViewIds.parentFiles)
        parentRep = view.findViewById(ViewIds.parentDirName)
        allCheck = view.findViewById(ViewIds.allCheck)

        if (savedInstanceState != null) {
            // A saved bundle always carries the path written by onSaveInstanceState, so its
            // absence throws.
            directory = savedInstanceState.getString("Folder")
                    ?: throw AssertionError("BUG: no folder value in savedInstanceState")
            // The list of that folder is restored with the screen.
            currentListFragment = requireActivity().supportFragmentManager.findFragmentById(ViewIds.folderListContainer) as FolderListFragment
        } else {
            // This fragment handles the "current folder" at the top.
            // Each child folder within this folder is handled by another FolderListFragment
            currentListFragment = FolderListFragment.newInstance(directory, scanHidden)
            val transaction = requireActivity().supportFragmentManager.beginTransaction()
            transaction.add(ViewIds.folderListContainer, currentListFragment)
            transaction.commit()
        }

        // If the box ends up checked, All is applied to every child. Otherwise None is applied and
        // the box is set to None explicitly.
        allCheck.setOnClickListener {
            val state: FileTree.SelectState
            if (allCheck.isChecked) {
                state = FileTree.SelectState.All
            } else {
                state = FileTree.SelectState.None
                allCheck.setCheckState(state)
            }
            currentListFragment.setAllStates(state)
        }

        refreshViews()

        return view
    }

    companion object {

        /**
         * The platform separator, used both as the root path and to split paths.
         */
        val SEP = File.separator
    }

}
