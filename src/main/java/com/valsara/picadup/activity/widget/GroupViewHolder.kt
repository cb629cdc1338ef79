/*
 * Fills one row of the group list: a title with the group's 1-based number and image count, and a
 * grid with one tile per image showing the picture, its pixel size and its file date. bind reuses
 * grid children by index, inflates and adds a tile only when the grid has fewer children than the
 * group has images, and trims the surplus afterwards. Tapping a tile opens GroupActivity for that
 * group and image, and the close button asks the model manager to remove the group.
 */
package com.valsara.picadup.activity.widget

import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.GridLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.digest.ImageGroup
import app.digest.getModelManager
import com.valsara.picadup.R
import com.valsara.picadup.activity.GroupActivity
import com.valsara.picadup.application.AppApplication
import image.loader.BitmapLoader
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class GroupViewHolder(itemView: View) :
    RecyclerView.ViewHolder(itemView) {
    /**
     * Holds the currently bound group. Click listeners read it at click time, so tiles reused by a
     * later bind act on the group bound then.
     */
    private var group: ImageGroup? = null
    private val titleView: TextView
    private val imageGrid: GridLayout
    private val groupFormat: String
    private val inflater: LayoutInflater
    /**
     * Screen width less 16dp. For example, a 1080 px screen at density 2.75 gives 1080 - 44 = 1036
     * px.
     */
    private val availableWidth =
        AppApplication.screenSize.x - TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            16f,
            itemView.context.resources.displayMetrics
        ).toInt()

    fun bind(group: ImageGroup, index: Int) {
        this.group = group
        titleView.text = java.lang.String.format(groupFormat, index + 1, group.size)
        val count = imageGrid.columnCount
        // Gives each tile its share of the row. With 3 columns and 1036 px, each share is 345 px,
        // and the tile itself is 345 minus spacingPx.
        val width = availableWidth / count

        var i = 0
        // Holds the group's lock while its images are iterated, so code that synchronizes on the
        // same group cannot change it mid-loop.
        synchronized(group) {
            for (image in group) {
                val childView = imageGrid.getChildAt(i++) ?: inflater.inflate(
                    R.layout.group_item, imageGrid, false
                )!!.apply {
                    // Width is set only on newly inflated tiles; reused tiles keep the width they
                    // were given when created.
                    layoutParams = layoutParams.also { it.width = width - spacingPx }
                    imageGrid.addView(this)
                    this.setOnClickListener { view ->
                        this@GroupViewHolder.group?.let { groupBean ->
                            view.findViewById<PhotoView>(
                                R.id.image
                            )?.imageBean?.also { imageBean ->
                                val intent = Intent(
                                    itemView.context, GroupActivity::class.java
                                )
                                intent.putExtra(
                                    "GroupId", groupBean.id
                                )
                                // GroupActivity gets the group id and the tapped image's path. The
                                // image comes from the PhotoView inside the clicked tile.
                                intent.putExtra("ImageId", imageBean.path)

                                val opts = ActivityOptions.makeCustomAnimation(
                                    itemView.context, R.anim.slide_in_right, R.anim.slide_out_left
                                )
                                itemView.context.startActivity(intent, opts.toBundle())
                            }
                        }
                    }
                }

                childView.findViewById<PhotoView>(
                    R.id.image
                ).setImage(image, count)

                // Size is looked up by path through BitmapLoader and shown as widthxheight,
                // formatted with the default locale.
                val point = BitmapLoader.INSTANCE.getImageSize(image.path)
                childView.findViewById<TextView>(
                    R.id.imageSize
                ).text = java.lang.String.format(
                    Locale.getDefault(),
                    "%1\$dx%2\$d",
                    point.x,
                    point.y
                )
                childView.findViewById<TextView>(
                    R.id.imageDate
                ).text =
                    SimpleDateFormat.getDateTimeInstance().format(Date(image.file.lastModified()))
            }
        }

        // Drop the child views left over from a previously bound larger group
        i = group.size
        if (i < imageGrid.childCount) {
            imageGrid.removeViews(i, imageGrid.childCount - i)
        }
    }

    companion object {
        /**
         * 8dp measured with the system display metrics, subtracted from each tile's width as the
         * gap between tiles.
         */
        private val spacingPx = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            8f,
            Resources.getSystem().displayMetrics
        ).toInt()
    }

    init {
        titleView = itemView.findViewById(R.id.groupTitle)
        imageGrid = itemView.findViewById(R.id.imageGrid)
        groupFormat = itemView.context.getString(R.string.FormatGroupNbAndImages)
        inflater =
            itemView.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        itemView.findViewById<View>(R.id.closeGroup).setOnClickListener {
            this.group?.also { group ->
                itemView.context.getModelManager().removeGroup(group)
            }
        }
    }
}
