/*
 * Shows image groups in a RecyclerView from a list kept sorted by the groups' own ordering, so
 * every lookup can use binary search. Attaching to a RecyclerView gets the inflater and reloads
 * the list from the model manager's snapshot, and detaching empties it. addGroup, upsertGroup and
 * removeGroup each find a group by its place in sort order and then notify the view.
 */
package com.valsara.picadup.activity.widget

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.digest.ImageGroup
import app.digest.getModelManager
import com.valsara.picadup.R

class GroupAdapter : RecyclerView.Adapter<GroupViewHolder>() {
    private val groups = ArrayList<ImageGroup>()
    private lateinit var inflater: LayoutInflater

    /**
     * A group that is not found in the list is ignored.
     */
    fun removeGroup(group: ImageGroup) {
        when (val index = groups.binarySearch(group)) {
            in 0..Int.MAX_VALUE -> {
                groups.removeAt(index)
                notifyDataSetChanged()
            }
            else -> {
            }
        }
    }

    /**
     * A group that is already present is only redrawn, never added a second time.
     */
    fun addGroup(group: ImageGroup) {
        when (val index = groups.binarySearch(group)) {
            in 0..Int.MAX_VALUE -> notifyItemChanged(index)
            else -> {
                // A miss returns -(insertion point) - 1, so -index-1 is the slot that keeps order,
                // e.g. -3 → index 2.
                groups.add(-index-1, group)
                notifyDataSetChanged()
            }
        }
    }

    override fun onBindViewHolder(holder: GroupViewHolder, position: Int) {
        holder.bind(groups[position], position)
    }

    /**
     * Uses the inflater set in onAttachedToRecyclerView, so holders can be created only after the
     * adapter is attached.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GroupViewHolder {
        return inflater.inflate(R.layout.group_recycler_item, parent, false).run {
            GroupViewHolder(this)
        }
    }

    fun upsertGroup(group: ImageGroup) {
        when (val index = groups.binarySearch(group)) {
            in 0..Int.MAX_VALUE -> notifyItemChanged(index)
            else -> {
                addGroup(group)
            }
        }
    }

    override fun getItemCount() = groups.size

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        inflater =
            recyclerView.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        groups.clear()
        groups.addAll(recyclerView.context.getModelManager().groupsSnapshot)
        // binarySearch in the other methods is only correct on a sorted list, so the snapshot is
        // sorted before any lookup.
        groups.sort()
        notifyDataSetChanged()
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        groups.clear()
        notifyDataSetChanged()
    }
}
