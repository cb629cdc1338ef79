/*
 * Pages through one duplicate group's images in a ViewPager2, and each page shows the picture with
 * its pixel size and modification time. The group comes from the base class. onCreate sets up the
 * adapter, jumps to the requested image, and observes the model manager's group events and delete
 * messages, so the pages refresh, the screen closes or a delete report appears.
 */
package com.valsara.picadup.activity

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.digest.DeleteResult
import app.digest.GroupEvent
import app.digest.ImageGroup
import app.digest.getModelManager
import app.livedata.NonNullObserver
import com.valsara.picadup.R
import com.valsara.picadup.activity.delete.DeleteReport
import com.valsara.picadup.activity.widget.PhotoView
import com.valsara.picadup.application.StoragePermissionsKt.onTreePicked
import image.loader.BitmapLoader
import java.text.DateFormat
import java.util.Date
import java.util.Locale

/**
 * One group's images, a page each, starting at the image given by "ImageId". It follows the group: a change
 * shows again, its removal closes the screen, and its delete result is reported here.
 */
class GroupActivity : GroupMenuActivity() {
    private lateinit var pager: ViewPager2

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the base class found no group it has already shown a toast and left. Returning here
        // skips the layout, so pager stays unset and no observers are registered.
        val group = currentGroup ?: return
        setContentView(R.layout.group_activity)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        initAdView()
        pager = findViewById(R.id.pager)
        pager.adapter = PhotoAdapter(group)
        // A negative index from an unknown or missing "ImageId" opens the first page. false skips
        // the scroll animation.
        pager.setCurrentItem(maxOf(0, group.indexOfPath(intent.getStringExtra("ImageId") ?: "")), false)

        val manager = getModelManager()
        // Events for other groups are ignored, and action 1 causes nothing here.
        manager.groups.observe(this, NonNullObserver<GroupEvent> { event ->
            if (event.group == group) {
                when (event.action) {
                    // No position is given, so every page is bound again.
                    2 -> pager.adapter?.notifyDataSetChanged()
                    3 -> finish()
                }
            }
        })
        manager.messages.observe(this, NonNullObserver<DeleteResult> {
            // Failed deletes and deletes from other groups are not reported on this screen.
            if (it.group == group && it.error == null)
                DeleteReport.INSTANCE.showDeleteStats(this, it.triedCount, it.deletedCount, it.deletedBytes)
        })
    }

    /** The storage tree picker that deleting on a memory card opens answers here. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Other request codes are left to the base class alone.
        if (requestCode == 316) onTreePicked(this, resultCode, data)
    }

    private class PhotoAdapter(private val group: ImageGroup) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = group.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val page = LayoutInflater.from(parent.context).inflate(R.layout.group_item, parent, false)
            // ViewPager2 requires every page to fill the pager, so the inflated layout params are
            // replaced by MATCH_PARENT both ways.
            page.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            return object : RecyclerView.ViewHolder(page) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val page: View = holder.itemView
            val image = group.getImage(position)
            page.findViewById<PhotoView>(R.id.image).setImage(image, 1)
            val size = BitmapLoader.INSTANCE.getImageSize(image.path)
            // Example: an image 4000 wide and 3000 high shows "4000x3000". The positional
            // arguments fix the order.
            page.findViewById<TextView>(R.id.imageSize).text = String.format(Locale.getDefault(), "%1\$dx%2\$d", size.x, size.y)
            page.findViewById<TextView>(R.id.imageDate).text = DateFormat.getDateTimeInstance().format(Date(image.lastModified))
        }
    }
}
