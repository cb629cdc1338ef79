/*
 * Keeps a folder selection as a sparse tree of virtual paths, where each node records whether the
 * folder itself is selected (recursive) and how its subfolders are covered (state). applyStates
 * reads the "." and ".." keys of a map and picks selectPath, deselectPath or applyPartialStates.
 * Each of these walks down from the root, expanding or adding nodes until it reaches the target
 * path. Reads go through findNode, which stops at the node that decides a path; getSubFolders
 * writes the same map shape that applyStates consumes. selectedFiles walks the tree lazily,
 * listing real subfolders through listDirectories and the storage manager's path conversions.
 */
package app.filetree

import android.content.Context
import app.singleton.SingletonHolder
import app.storage.StorageManagerKt.getStorageManager
import java.io.File
import java.util.LinkedList
import java.util.TreeMap

/**
 * Instances come from the companion SingletonHolder, which is given the private constructor as its
 * factory, so other code cannot build a tree directly.
 */
class FileTree private constructor(context: Context) {
    companion object : SingletonHolder<FileTree, Context>({
        FileTree(it)
    }) {
        private val separatorChar = File.separatorChar
        private val separator = File.separator
    }

    /**
     * State of a node's subfolders: All covers every real subfolder with no child nodes, None
     * covers none, and Partial lets the children list decide, where a missing child counts as
     * None.
     */
    enum class SelectState {
        None,
        All,
        Partial
    }

    /**
     * Nodes are compared and ordered by path alone, so children sorted by path support
     * binarySearch with a probe node that carries only a path.
     */
    private inner class Node : Comparable<Node> {
        val parent: Node?
        val children = arrayListOf<Node>()

        val path: String
        var state: SelectState

        /**
         * Whether the folder itself is selected: selectedFiles yields it and getSubFolders reports
         * it as ".", apart from the state of its subfolders.
         */
        var recursive: Boolean

        /**
         * Builds the probe used by binarySearch in findNext and getChildState; the search compares
         * paths only.
         */
        private constructor(path: String) {
            parent = null
            this.path = path
            state = SelectState.All
            recursive = true
        }

        constructor(parent: Node?, path: String, state: SelectState, recursive: Boolean) {
            this.parent = parent
            this.path = path
            this.state = state
            this.recursive = recursive
        }

        /**
         * Adds the direct child on the way to folder. For example, with this path "/a" and folder
         * "/a/b/c", the search starts at index 3, finds a separator at 4, and the child becomes
         * "/a/b"; this node then turns Partial.
         */
        fun addNext(folder: String, state: SelectState, recursive: Boolean) {
            val startIndex = path.length + 1
            val ind = folder.indexOf(separatorChar, startIndex)

            // Keep only the direct child part of the path
            val childPath = if (ind > 0)
                folder.substring(0, ind)
            else
                folder

            val newNode = Node(this, childPath, state, recursive)

            // A path that is already present throws, so callers look it up with findNext first;
            // sorting after the append keeps later binary searches valid.
            if (children.isNotEmpty() && children.binarySearch(newNode) >= 0)
                throw IllegalArgumentException("$folder already exist in the subfolders")

            children.add(newNode)
            children.sort()

            // This check runs after the child is added, so the list keeps the new child even when
            // it throws.
            if (parent != null && parent.state != SelectState.Partial)
                throw IllegalArgumentException("Parent status must be Partial but is ${parent.state} in addNextChild()")

            this.state = SelectState.Partial
        }

        override fun compareTo(other: Node): Int {
            return path.compareTo(other.path)
        }

        /**
         * Replaces a fully selected folder with one All, recursive child per real subfolder, so
         * that a single subfolder can later change; with no subfolders it goes back to All.
         */
        fun expand(withHiddenFolders: Boolean) {
            if (state != SelectState.All)
                throw IllegalArgumentException("Status must be All but is $state in expand()")

            state = SelectState.Partial

            listDirectories(path, withHiddenFolders).forEach {
                children.add(Node(this, it, SelectState.All, true))
            }

            if (children.isEmpty())
                state = SelectState.All
            else
                children.sort()
        }

        /**
         * Uses the same prefix cut as addNext. Returns null when that subfolder has no node, which
         * under Partial means it is not selected.
         */
        fun findNext(folder: String): Node? {
            if (state != SelectState.Partial)
                throw IllegalArgumentException("Status must be Partial but is $state in findNext()")

            val startIndex = path.length + 1
            var ind = folder.indexOf(separatorChar, startIndex)

            // Keep only the direct child part of the path
            val childPath = if (ind > 0)
                folder.substring(0, ind)
            else
                folder

            val searchNode = Node(childPath)

            ind = children.binarySearch(searchNode)

            return if (ind >= 0)
                children[ind]
            else
                null
        }

        override fun equals(other: Any?): Boolean {
            if (this === other)
                return true

            if (other == null || other !is Node)
                return false

            return path == other.path
        }

        /**
         * Gives a direct subfolder's display state. A child that is All but not selected itself,
         * or None but selected itself, shows as Partial; All and recursive gives All, and a
         * missing child gives None.
         */
        fun getChildState(child: String): SelectState {
            if (!(child.startsWith(path) && child.indexOf(separatorChar, path.length + 1) < 0))
                throw IllegalArgumentException("$child should be a direct subfolder of $path")

            val ind = children.binarySearch(Node(child))

            if (ind < 0)
                return SelectState.None

            val res = children[ind]

            return if (res.state != SelectState.Partial && (res.state == SelectState.All && !res.recursive || res.state == SelectState.None && res.recursive))
                SelectState.Partial
            else
                res.state
        }

        override fun hashCode(): Int {
            return path.hashCode()
        }

        /**
         * Removing the last child turns the node None. If the folder itself is not selected
         * either, the node removes itself from its parent, which can cascade up to the root.
         */
        fun removeChild(item: Node) {
            if (state != SelectState.Partial)
                throw IllegalArgumentException("Status must be Partial but is $state in findNext()")

            val ind = children.binarySearch(item)

            if (ind >= 0)
                children.removeAt(ind)
            else
                throw IllegalArgumentException("$item not found in the sub folders")

            if (children.isEmpty()) {
                state = SelectState.None

                if (!recursive)
                    removeSelf()
            }
        }

        /**
         * Collapses back to All when the number of real subfolders equals the number of children
         * and every child is All and recursive. For example, 3 such children for 3 subfolders on
         * disk collapse, while 2 children leave the node unchanged.
         */
        private fun turnAllIfPossible(withHiddenFolders: Boolean) {
            if (state != SelectState.Partial)
                throw IllegalArgumentException("Status must be Partial but is $state in turnAllIfPossible()")

            val nbFolders = listDirectories(path, withHiddenFolders).size

            if (nbFolders != children.size)
                return

            children.forEach {
                if (!it.recursive || it.state != SelectState.All)
                    return
            }

            setAll(recursive, withHiddenFolders)
        }

        /**
         * The root cannot be detached, so it is reset to an empty, unselected node instead.
         */
        fun removeSelf() {
            if (parent != null)
                parent.removeChild(this)
            else {
                recursive = false
                state = SelectState.None
                children.clear()
            }
        }

        /**
         * All needs no child nodes. A folder that is also selected itself lets its parent try to
         * collapse, which can repeat further up.
         */
        fun setAll(recursive: Boolean, withHiddenFolders: Boolean) {
            this.recursive = recursive

            children.clear()
            state = SelectState.All

            if (parent != null && recursive)
                parent.turnAllIfPossible(withHiddenFolders)
        }
    }

    /**
     * Gets the file tree root
     */
    private val root: Node

    /**
     * Gets the storage manager
     */
    private val storage = getStorageManager(context)

    init {
        // The root stands for the separator path; its listing is the storage roots, and nothing is
        // selected at start.
        root = Node(null, separator, SelectState.None, false)
    }

    /**
     * Tries to find a node whose path is <code>folder</code>
     */
    private fun findNode(folder: String): Node? {
        // Returns the node for folder itself, or the nearest ancestor that is All or None and so
        // covers folder. Returns null when a Partial ancestor has no child leading to folder.
        var node: Node? = root

        while (node != null) {
            if (folder == node.path || node.state != SelectState.Partial)
                return node

            node = node.findNext(folder)
        }

        return null
    }

    /**
     * Converts to real paths only to reach the file system. An unreadable path, a non-directory or
     * a failed listing gives an empty list.
     */
    private fun listDirectories(path: String, withHiddenFolders: Boolean): List<String> {
        val virtual = ArrayList<String>()

        if (separator == path) {
            // List the storage roots
            storage.rootPaths.forEach { virtual.add(storage.toVirtualPath(it)) }
        } else  {
            // List the subfolders
            val folder = File(storage.toRealPath(path))

            if (folder.canRead() && folder.isDirectory) {
                val folders = folder.listFiles()

                if (folders != null) {
                    for (f in folders) {
                        if (f.isDirectory && (withHiddenFolders || !f.isHidden))
                            virtual.add(storage.toVirtualPath(f.path))
                    }
                }
            }
        }

        return virtual
    }

    /**
     * Selects a path in the file tree
     */
    private fun selectPath(path: String, recursive: Boolean, withHiddenFolders: Boolean) {
        var node = root

        // Each pass goes one level deeper. A node that is not Partial is made Partial, either by
        // expanding it or by giving it a None child, so the next child toward path exists.
        while (path != node.path) {
            when (node.state) {
                // An All ancestor already covers path, unless path is to leave its own files out:
                // then the ancestor is expanded, so its other subfolders keep their selection.
                SelectState.All -> if (recursive) return else node.expand(withHiddenFolders)

                SelectState.None ->
                    node.addNext(path, SelectState.None, false)

                SelectState.Partial ->
                    Unit
            }

            // A Partial node that lacks the child gets one added before the walk continues.
            node = node.findNext(path) ?: node.run {
                addNext(path, SelectState.None, false)
                findNext(path) ?: return
            }
        }

        node.setAll(recursive, withHiddenFolders)
    }

    /**
     * Deselects a path in the file tree
     */
    private fun deselectPath(path: String, select: Boolean, withHiddenFolders: Boolean) {
        // The select flag here is the folder's own selection. Under an unselected ancestor there
        // is nothing to remove, so the walk stops unless the folder itself is to stay selected.
        var node = root

        while (path != node.path) {
            when (node.state) {
                SelectState.All ->
                    node.expand(withHiddenFolders)

                SelectState.None ->
                    if (select)
                        node.addNext(path, SelectState.None, false)
                    else
                        return

                SelectState.Partial ->
                    Unit
            }

            node = node.findNext(path) ?: if (select)
                node.run {
                    addNext(path, SelectState.None, false)
                    findNext(path) ?: return
                }
            else
                return
        }

        // Keeps the folder itself selected but none of its subfolders; otherwise the whole node is
        // removed, which may prune ancestors that are left empty.
        if (select) {
            node.recursive = true
            node.state = SelectState.None
            node.children.clear()
        } else
            node.removeSelf()
    }

    /**
     * After the walk, node is path's own node and every ancestor visited is Partial; subfolders
     * missing from the map keep whatever nodes they have.
     */
    private fun applyPartialStates(subFolders: Map<String, SelectState>, path: String, recursive: Boolean, withHiddenFolders: Boolean) {
        var node = root

        while (path != node.path) {
            when (node.state) {
                SelectState.All ->
                    node.expand(withHiddenFolders)

                SelectState.None ->
                    node.addNext(path, SelectState.None, false)

                SelectState.Partial ->
                    Unit
            }

            node = node.findNext(path) ?: node.run {
                addNext(path, SelectState.None, false)
                findNext(path) ?: return
            }
        }

        node.recursive = recursive

        // The lookup runs only on a Partial node because findNext throws otherwise. On an All
        // node, the first addNext makes it Partial with a single child, so subfolders left out of
        // the map end up unselected.
        subFolders.forEach { (name, state) ->
            val sub = if (node.state == SelectState.Partial) node.findNext(name) else null

            when (state) {
                SelectState.All -> {
                    if (sub == null)
                        node.addNext(name, SelectState.All, recursive = true)
                    else
                        sub.setAll(recursive = true, withHiddenFolders = withHiddenFolders)
                }

                SelectState.None -> {
                    // Taken out alone: the node stays in the tree for the subfolders selected next.
                    if (sub != null)
                        node.children.remove(sub)
                }

                SelectState.Partial -> {
                    // A Partial entry is accepted only for a subfolder that already has a node,
                    // and its contents are left unchanged.
                    check(sub != null) { "No child" }
                }
            }
        }

        // Set after the loop because addNext changes node.state on the way.
        node.state = SelectState.Partial
    }

    /**
     * Returns a sorted map from direct subfolder paths to their states, plus "." for the folder
     * itself and ".." for the deciding node's state. For example, under an All ancestor every
     * entry, "." and ".." are All.
     */
    fun getSubFolders(folder: String, withHiddenFolders: Boolean): Map<String, SelectState> {
        val res = TreeMap<String, SelectState>()

        if (separator != folder) {
            val dir = File(storage.toRealPath(folder))

            if (!dir.canRead() || !dir.isDirectory) {
                // An unreadable or non-directory folder is reported as not selected, as
                // isFolderSelected tells.
                res["."] = SelectState.None
                res[".."] = SelectState.None
                return res
            }
        }

        listDirectories(folder, withHiddenFolders).forEach { res[it] = SelectState.None }

        // Set all child folders information
        val node = findNode(folder)

        if (node == null) {
            res["."] = SelectState.None
            res[".."] = SelectState.None
            return res
        }

        when (node.state) {
            SelectState.All -> res.entries.forEach { it.setValue(SelectState.All) }

            SelectState.Partial -> {
                // findNode stops at a Partial node only when its path equals folder.
                check(folder == node.path)

                res.entries.forEach {
                    it.setValue(node.getChildState(it.key))
                }
            }

            else -> Unit
        }

        // Only the folder's own node has its own flag; an ancestor's state is All or None here and
        // covers the folder entirely.
        val selfState = if (folder == node.path)
            if (node.recursive)
                SelectState.All
            else
                SelectState.None
        else {
            if (node.state != SelectState.Partial)
                node.state
            else
                throw IllegalStateException("Current status must not be Partial but is ${node.state} in getSubFolders()")
        }

        res["."] = selfState
        res[".."] = node.state

        return res
    }

    /**
     * Checks a folder selection
     */
    fun isFolderSelected(folder: String): Boolean {
        // Gives the same answer as getSubFolders' "." entry for the folder.
        if (separator != folder) {
            val dir = File(storage.toRealPath(folder))

            if (!dir.canRead() || !dir.isDirectory)
                return false
        }

        val node = findNode(folder) ?: return false

        return if (folder == node.path)
            node.recursive
        else
            node.state == SelectState.All
    }

    /**
     * Selects everything
     * @param withHiddenFolders When true, hidden folders are taken into account too
     */
    fun selectAll(withHiddenFolders: Boolean) {
        // "/" matches the root's separator path on Android, so the walk ends at once and the root
        // becomes All with its own flag off.
        selectPath("/", false, withHiddenFolders)
    }

    /**
     * Applies selection status to the virtual file tree.
     * @param subFolders A map of sub-folders and their selection status
     * @param parent The parent folder
     * @param withHiddenFolders When true, hidden folders are taken into account too
     */
    fun applyStates(subFolders: MutableMap<String, SelectState>, parent: String, withHiddenFolders: Boolean) {
        // Removes "." and ".." from the caller's map. "." decides whether parent itself is
        // selected, ".." picks the operation, and a missing ".." throws.
        val current = subFolders.remove(".") == SelectState.All

        when (subFolders.remove("..")) {
            SelectState.All -> // Select folder parent
                selectPath(parent, current, withHiddenFolders)

            SelectState.None -> // deselect folder parent
                deselectPath(parent, current, withHiddenFolders)

            SelectState.Partial -> {
                applyPartialStates(subFolders, parent, current, withHiddenFolders)
            }

            else -> throw IllegalStateException()
        }
    }

    /**
     * Yields each selected folder as a real File. hasNext moves nodes from a queue into pending
     * until a path is waiting, and disk listings happen only when a path is taken.
     */
    fun selectedFiles(withHiddenFolders: Boolean): Iterator<File> {
        val nodes = LinkedList<Node>().apply {
            add(root)
        }

        return object: MutableIterator<File> {
            private val pending = LinkedList<String>()

            override fun next(): File {
                if (!hasNext())
                    throw NoSuchElementException()

                val path = pending.removeAt(0)

                // ":" marks a folder under an All node; its own subfolders are queued only when it
                // is returned.
                return if (path.startsWith(":")) {
                    val p = path.substring(1)
                    addSubFolders(p)

                    File(storage.toRealPath(p))
                } else
                    File(storage.toRealPath(path))
            }

            override fun hasNext(): Boolean {
                while (pending.isEmpty()) {
                    if (nodes.isEmpty())
                        return false

                    val node = nodes.removeAt(0)

                    if (node.recursive)
                        pending.add(node.path)

                    // All nodes have no children, so their subfolders come from disk; Partial
                    // nodes queue their child nodes, and None nodes add nothing.
                    when (node.state) {
                        SelectState.All ->
                            addSubFolders(node.path)

                        SelectState.Partial ->
                            nodes.addAll(node.children)

                        else ->
                            Unit
                    }
                }

                return true
            }

            private fun addSubFolders(path: String) {
                listDirectories(path, withHiddenFolders).forEach { pending.add(":$it") }
            }

            override fun remove() {
                throw UnsupportedOperationException("Operation is not supported for read-only collection")
            }
        }
    }
}
