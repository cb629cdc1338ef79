package com.valsara.picadup

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.os.Looper
import android.os.UserHandle
import android.os.storage.StorageManager
import app.digest.ModelManager
import app.filetree.FileTree
import app.scan.db.ImageGroupStore
import app.singleton.SingletonHolder
import app.storage.DocumentManager
import app.storage.PermissionManager
import app.storage.StorageRoots
import app.storage.StorageVolumes
import com.valsara.picadup.application.AppPreferences
import com.valsara.picadup.application.RatePreferences
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStorageManager
import org.robolectric.shadows.StorageVolumeBuilder
import java.io.File
import java.nio.file.Files
import java.util.Random

/** The device around the app in tests: its storage, its pictures, its main thread. */
object TestDevice {
    private val creators = HashMap<Any, Any>()

    val context: Context get() = RuntimeEnvironment.getApplication()

    /**
     * The app keeps its singletons in static holders, which outlive a test's application: drop them, so
     * that each test's app makes its own.
     */
    fun resetApp() {
        val holders = listOf<SingletonHolder<*, *>>(
            ModelManager.Factory, FileTree.Companion, StorageRoots.Companion, StorageVolumes.Companion,
            AppPreferences.Companion, RatePreferences.Companion, DocumentManager.factory, PermissionManager.factory,
            ImageGroupStore.Companion
        )
        val instance = SingletonHolder::class.java.getDeclaredField("instance").apply { isAccessible = true }
        val creator = SingletonHolder::class.java.getDeclaredField("creator").apply { isAccessible = true }
        for (holder in holders) {
            creator.get(holder)?.let { creators[holder] = it }
            instance.set(holder, null)
            creator.set(holder, creators.getValue(holder))
        }
        ShadowStorageManager.reset()
    }

    /** Gives the device a primary storage volume in a new folder, and returns that folder. */
    fun primaryStorage(): File {
        val root = Files.createTempDirectory("storage").toFile()
        val volume = StorageVolumeBuilder("primary", root, "Phone", UserHandle.getUserHandleForUid(0), "mounted")
            .setIsPrimary(true).setIsEmulated(true).build()
        shadowOf(context.getSystemService(StorageManager::class.java)).addStorageVolume(volume)
        return root
    }

    /** Runs the main thread's work until [condition] holds, failing after [timeoutMs]. */
    fun waitFor(timeoutMs: Long = 120_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "Timed out" }
            Thread.sleep(20)
        }
    }

    /** A picture with shapes of many sizes and colours, like a photo to the detector. */
    fun photo(seed: Long, width: Int = 640, height: Int = 480): Bitmap {
        val random = Random(seed)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.rgb(random.nextInt(256), random.nextInt(256), random.nextInt(256)))
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        repeat(120) {
            paint.color = Color.rgb(random.nextInt(256), random.nextInt(256), random.nextInt(256))
            val x = random.nextFloat() * width
            val y = random.nextFloat() * height
            val r = 4f + random.nextFloat() * random.nextFloat() * 60f
            when (random.nextInt(3)) {
                0 -> canvas.drawCircle(x, y, r, paint)
                1 -> canvas.drawRect(x - r, y - r * 0.6f, x + r, y + r * 0.6f, paint)
                else -> canvas.drawOval(x - r * 0.5f, y - r, x + r * 0.5f, y + r, paint)
            }
        }
        return bitmap
    }

    fun save(bitmap: Bitmap, file: File, quality: Int = 92): File {
        file.parentFile!!.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it) }
        return file
    }

    fun halfSize(bitmap: Bitmap): Bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.width / 2, bitmap.height / 2, true)

    fun turned(bitmap: Bitmap): Bitmap =
        Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, Matrix().apply { setRotate(90f) }, true)
}
