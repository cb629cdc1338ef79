/*
 * Stores groups of images as rows of the IMAGE_BEAN table keyed by GROUP_ID, each row holding an
 * image's path, size and modification time, and rebuilds ImageGroup objects from them. Reading
 * first collects the distinct group ids, then loads each group's rows, keeps only images whose
 * file still matches the stored size and time, and returns just the groups left with at least two
 * images. replaceGroup deletes a group's rows before inserting its current images. The constructor
 * is private, so instances come through the companion SingletonHolder.
 */
package app.scan.db

import android.content.Context
import app.digest.ImageBean
import app.digest.ImageGroup
import app.singleton.SingletonHolder
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.select
import java.io.File

class ImageGroupStore private constructor(context: Context) {
    private val database = ScanDatabase.create(context)

    fun getAllGroups(): Array<ImageGroup> {
        return database.use {
            // GROUP BY yields each stored id once, giving one ImageGroup per id.
            val grpIdQuery = select("IMAGE_BEAN", "GROUP_ID")
            grpIdQuery.groupBy("GROUP_ID")
            val groupIds = grpIdQuery.exec {
                val groupIds = ArrayList<ImageGroup>(count)
                for (i in 0 until count) {
                    // The cursor starts before the first row, so it is advanced before each read;
                    // count bounds the loop.
                    moveToNext()
                    groupIds.add(ImageGroup(getInt(0)))
                }
                groupIds
            }

            for (imgGroup in groupIds) {
                val imgPathQuery = select("IMAGE_BEAN", "PATH", "SIZE", "TIME")
                imgPathQuery.whereArgs("GROUP_ID = {GroupId}", "GroupId" to imgGroup.id)

                imgPathQuery.exec {
                    // A group with fewer than two stored rows is left empty and removed by the
                    // final filter.
                    if (count < 2) {
                        return@exec
                    }

                    while (moveToNext()) {
                        val path = getString(0)
                        val length = getLong(1)
                        val lastModified = getLong(2)

                        // Only keep images that are unchanged since they were stored.
                        val file = File(path)
                        if (file.exists() && file.isFile && file.length() == length && file.lastModified() == lastModified) {
                            imgGroup.addImage(ImageBean(path))
                        }
                    }
                }
            }

            // Filtering after the file checks drops shrunken groups, e.g. three stored images with
            // two changed files leave one image and the group is dropped.
            groupIds.filter { it.size >= 2 }.toTypedArray()
        }
    }

    fun insertGroup(group: ImageGroup) {
        // Ids of zero or below are rejected before any row is written.
        if (group.id <= 0) {
            throw IllegalArgumentException("Group without id")
        }

        database.use {
            // One row per image; a group with no images writes nothing.
            for (bean in group) {
                insert(
                    "IMAGE_BEAN",
                    "GROUP_ID" to group.id,
                    "PATH" to bean.path,
                    "SIZE" to bean.length,
                    "TIME" to bean.lastModified
                )
            }
        }
    }

    fun deleteGroup(group: ImageGroup) {
        database.use {
            delete("IMAGE_BEAN", "GROUP_ID = {GroupId}", "GroupId" to group.id)
        }
    }

    fun replaceGroup(group: ImageGroup) {
        // Deleting first ensures images no longer in the group do not keep rows.
        deleteGroup(group)
        insertGroup(group)
    }

    fun deleteAll() {
        // Removes every row of every group.
        database.use { delete("IMAGE_BEAN") }
    }

    companion object : SingletonHolder<ImageGroupStore, Context>(::ImageGroupStore)
}
