package com.norrifen.folderselection.activity.fragments

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.ListFragment
import app.folders.selection.R
import app.filetree.FileTree
import app.filetree.FileTree.SelectState
import app.filetree.FolderModelKt.folderModel
import java.util.TreeMap

class FolderListFragment : ListFragment {
    private var showHidden: Boolean = false
    private var folder: String = DirectoryFragment.SEP
    private var directoryFragment: DirectoryFragment? = null
    private lateinit var dirListAdapter: SubFolderAdapter

    constructor() : super()

    val selectedStates: MutableMap<String, SelectState>
        get() = dirListAdapter.getStateMap()

    val folderState: SelectState
        get() = dirListAdapter.overallState

    /**
     * Counts only real sub folders; "." and ".." are excluded.
     */
    val folderCount: Int
        get() = dirListAdapter.getFolderNames().size

    fun setAllStates(status: SelectState) {
        // Partial only summarises mixed children, so only All or None can be applied to every
        // item.
        if (status == SelectState.Partial) {
            throw java.lang.AssertionError("BUG: Status could not be Partial")
        }
        var i: Int = 0
        val len: Int = dirListAdapter.getCount()
        while (i < len) {
            dirListAdapter.setItemState(i, status)

            i++
        }
        // Rows whose checkbox is not bound only logged an error above, so a redraw is needed to
        // show the new states.
        dirListAdapter.notifyDataSetChanged()
    }

    /**
     * Inflates the folder list and reads the folder and the hidden flag
     * from the saved state or the arguments
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View? = inflater.inflate(R.layout.folder_list, container, false)

        val args: Bundle?
        if (savedInstanceState != null) {
            args = savedInstanceState
            folder = args.getString("Folder") ?: throw java.lang.AssertionError("BUG: no folder value in savedInstanceState for list")
        } else {
            args = arguments
            if (args == null) {
                throw java.lang.AssertionError("BUG: No args in the folder list fragment")
            }
            folder = args.getString("Folder") ?: throw java.lang.AssertionError("BUG: No folder value in args of the folder list fragment")
        }

        // A missing flag reads as false.
        showHidden = args.getBoolean("Hidden")
        return view
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("Folder", folder)
        outState.putBoolean("Hidden", showHidden)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val context: Context = requireContext()
        val model: FileTree = folderModel(context)
        val folderNames: kotlin.collections.Map<String, SelectState> = model.getSubFolders(folder, showHidden)
        val parentActivity: FragmentActivity = requireActivity()
        dirListAdapter = SubFolderAdapter(parentActivity, folderNames)
        setListAdapter(dirListAdapter)
        // The activity must implement DirectoryHost, or this cast throws. The check box is
        // updated only after the adapter is set.
        directoryFragment = (activity as DirectoryFragment.DirectoryHost).directoryFragment
        directoryFragment!!.updateAllCheck()
    }

    override fun onDestroy() {
        super.onDestroy()
        directoryFragment = null
    }

    /**
     * Adapter to enumerate the folders for the current folder
     */
    private inner class SubFolderAdapter
    /**
     * @param context used to get the layout inflater
     * @param map : sub folders of the current folder with their SelectState
     */(context: Context, map: kotlin.collections.Map<String, SelectState>) : BaseAdapter() {
        private val inflater: LayoutInflater
        private val folderNames: Array<String?>
        private val states: Array<SelectState?>
        private val checkBoxes: Array<ThreeStateCheckBox?>

        /**
         * Skip parent and current folders in the select folder dialog
         * Assumes the map contains both '..' and '.'
         */
        init {
            // The map must hold both ".." and "." besides the sub folders, so 5 entries give 3
            // slots. With only one of them present, the loop would write one name past the end of
            // the arrays.
            val subFolderCount: Int = map.size - 2
            folderNames = arrayOfNulls<String?>(subFolderCount)
            states = arrayOfNulls<SelectState?>(subFolderCount)
            checkBoxes = arrayOfNulls<ThreeStateCheckBox?>(subFolderCount)
            var selectStateMap: kotlin.collections.Map.Entry<String, SelectState>
            var name: String?
            var state: SelectState?

            var i:Int = 0
            for (s in (map.entries)) {
                selectStateMap = s
                name = selectStateMap.key
                state = selectStateMap.value
                // Names keep the map's iteration order, and positions in all three arrays refer to
                // the same folder.
                if (!(name == "..") && !(name == ".")) {
                    folderNames[i] = name
                    states[i] = state
                    i++
                }
            }

            inflater = LayoutInflater.from(context)
        }

        /**
         * @return the current folder's sub folder to SelectState mapping
         */
        fun getStateMap(): MutableMap<String, SelectState> {
            // A TreeMap returns the states sorted by folder name, whatever the adapter order is.
            val stateMap: TreeMap<String, SelectState> = TreeMap<String, SelectState>()
            val len: Int = folderNames.size

            var i:Int =0
            while ( i< len ) {
                val name = folderNames[i]!!
                val state = states[i]!!
                stateMap[name] = state
                i++
            }
            return stateMap
        }

        /**
         * Get name by position
         *
         * @param position : requested position
         * @return the name of the Folder at the position
         */
        override fun getItem(position: Int): String {
            return folderNames[position]!!
        }

        /**
         * @return the SelectState for the current folder.
         * Determines the sub folder states and summarizes their status as:
         * when all selected then All
         * when all not selected then None
         * when some selected and some not
         * then Partial
         */
        val overallState: SelectState
            get() {
                // Stops at the first mix of All and None, or at any Partial. For example [All,
                // All] gives All, [All, None] gives Partial at the second entry, and an empty list
                // gives None.
                var allFound: Int = 0
                var noneFound: Int = 0

                for (aState in states) {
                    if (null != aState) {
                        when (aState) {
                            SelectState.All -> {
                                allFound++
                                if (noneFound != 0) {
                                    return SelectState.Partial
                                }
                            }
                            SelectState.None -> {
                                noneFound++
                                if (allFound != 0) {
                                    return SelectState.Partial
                                }
                            }
                            SelectState.Partial ->
                                return SelectState.Partial
                        }
                    }
                }
                // Reached only when no Partial or mix was found. Zero All counts covers both an
                // all-None list and an empty one.
                return if (allFound == 0) SelectState.None else SelectState.All
            }

        /**
         * @return the folder names
         */
        fun getFolderNames(): Array<String?> {
            return folderNames
        }

        /**
         * Synchronize the stored state and the UI with a new state for the requested position
         *
         * @param position current position in the folder name list with an ThreeStateCheckBox to be reported
         * @param state    SelectState to be reflected for the checkbox
         */
        fun setItemState(position: Int, state: SelectState) {
            // The state is stored first, so getStateMap and overallState see it even when the row
            // has no bound checkbox yet.
            states[position] = state
            val checkBox: ThreeStateCheckBox? = checkBoxes[position]

            if (null != checkBox) {
                checkBox.setCheckState(state)
            } else {
                Log.e("SubFolderAdapter", "ThreeStateCheckBox null at position $position")
            }
        }

        /**
         * @return the size of the folder to be displayed
         */
        override fun getCount(): Int {
            return folderNames.size
        }

        /**
         * @param position The position of the Folder name requested
         * @return the position as the item id
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * Creates a view for the Folder name at the position
         *
         * @param position    of the name in current layout
         * @param convertView cached version of the view
         * @param parent      of the list
         * @return a View
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var convertView: View? = convertView
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.folder_list_item, parent, false)
            }

            val textView: TextView? = convertView!!.findViewById<TextView>(R.id.folder_name)
            val fullName: String = folderNames[position]!!
            // The label is the text after the last separator, so x SEP y SEP z shows z.
            // Without a separator, lastIndexOf gives -1 and the whole name is shown.
            val minIndex: Int = fullName.lastIndexOf(DirectoryFragment.SEP)
            val name: String = fullName.substring(minIndex + 1)
            textView!!.setText(name)
            textView.setOnClickListener(View.OnClickListener { v: View? ->
                if (null != directoryFragment) {
                    directoryFragment!!.navigateTo(fullName)
                }
            })

            val checkBox: ThreeStateCheckBox = convertView.findViewById<ThreeStateCheckBox>(R.id.folder_check)
            checkBoxes[position] = checkBox

            fun onClick(v: View?) {
                // The reference is null after onDestroy, and clicks are then ignored.
                if (null != directoryFragment) {
                    val state: SelectState
                    // A click can only produce All or None, never Partial.
                    if (checkBox.isChecked()) {
                        state = SelectState.All
                    } else {
                        state = SelectState.None
                    }
                    setItemState(position, state)

                    // The directory fragment is told to sync only after the new state is stored.
                    directoryFragment!!.syncAllCheck()
                }
            }

            checkBox.setOnClickListener(View.OnClickListener(::onClick))

            // A recycled convertView still shows the previous row's state, so the stored state for
            // this position is reapplied.
            val initialState: SelectState = states[position]!!
            setItemState(position, initialState)

            return convertView
        }
    }

    companion object {
        fun newInstance(folder: String, hidden: Boolean): FolderListFragment {
            val list: FolderListFragment = FolderListFragment()

            val args: Bundle = Bundle()
            args.putString("Folder", folder)
            args.putBoolean("Hidden", hidden)
            list.arguments = args

            return list
        }
    }
}
