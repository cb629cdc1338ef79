/*
 * Shared test helpers that stand in for the device. resetApp empties the app's singleton holders
 * by reflection, keeping each holder's creator so it can build again. When StorageVolumes is among
 * the holders, it also clears the shadow storage volumes and the static path caches.
 * primaryStorage and StorageVolumeBuilder-based volumes give each test its own folders. waitFor
 * turns the main looper until background work finishes. photo, halfSize and turned make
 * deterministic pictures and altered copies of them, which save writes as JPEG. The view and
 * dialog helpers find and tap text, and startedScreen reads which activity was started.
 */
package com.valsara.picadup

import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.os.Looper
import android.os.UserHandle
import android.os.storage.StorageManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowStorageManager
import org.robolectric.shadows.StorageVolumeBuilder
import java.io.File
import java.nio.file.Files
import java.util.Random

/** The device around the app in tests: its storage, its pictures, its main thread. */
object TestDevice {
    /**
     * Remembers each holder's creator the first time it is seen. It lives in the object across
     * tests, so a holder whose creator is already null can still be given one back.
     */
    private val creators = HashMap<Any, Any>()

    /**
     * Read on every access, so it always returns the current test's application.
     */
    val context: Application get() = RuntimeEnvironment.getApplication()

    /**
     * The app keeps its singletons in static holders, which outlive a test's application: drop them, so
     * that each test's app makes its own.
     */
    fun resetApp(
        holders: List<SingletonHolder<*, *>> = listOf(
            ModelManager.Factory, FileTree.Companion, StorageRoots.Companion, StorageVolumes.Companion,
            AppPreferences.Companion, RatePreferences.Companion, DocumentManager.factory, PermissionManager.factory,
            ImageGroupStore.Companion
        )
    ) {
        // The holder's private instance and creator fields, opened by reflection.
        val instance = SingletonHolder::class.java.getDeclaredField("instance").apply { isAccessible = true }
        val creator = SingletonHolder::class.java.getDeclaredField("creator").apply { isAccessible = true }
        for (holder in holders) {
            // A non-null creator is saved first, so the line below restores it whether or not the
            // field was cleared.
            creator.get(holder)?.let { creators[holder] = it }
            instance.set(holder, null)
            // getValue throws if a holder has never shown a creator in this JVM.
            creator.set(holder, creators.getValue(holder))
        }
        // Runs on the test thread before any singleton starts background work.
        warmUpNativeRuntime()
        // The volume caches are keyed by paths from the previous test's temporary folders, so they
        // are cleared together with the shadow volumes.
        if (StorageVolumes.Companion in holders) {
            ShadowStorageManager.reset()
            for ((type, name) in listOf(StorageVolumes::class.java to "volumePaths", StorageRoots::class.java to "roots"))
                (type.getDeclaredField(name).apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        }
    }

    /**
     * Robolectric's native runtime sets up its JNI class references on its first use of a file descriptor
     * or buffer; on a background thread that can fail and abort the JVM, so the main thread does it first.
     */
    private fun warmUpNativeRuntime() {
        // Touches a buffer, then writes and decodes a 1×1 PNG through a file descriptor, which
        // covers both first uses.
        java.nio.FloatBuffer.allocate(1)
        val file = File.createTempFile("pixel", ".png")
        file.outputStream().use { Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        file.inputStream().use { BitmapFactory.decodeFileDescriptor(it.fd) }
        file.delete()
    }

    /** Gives the device a primary storage volume in a new folder, and returns that folder. */
    fun primaryStorage(): File {
        // A new temporary folder on every call, so no two tests share files.
        val root = Files.createTempDirectory("storage").toFile()
        val volume = StorageVolumeBuilder("primary", root, "Phone", UserHandle.getUserHandleForUid(0), "mounted")
            .setIsPrimary(true).setIsEmulated(true).build()
        shadowOf(context.getSystemService(StorageManager::class.java)).addStorageVolume(volume)
        return root
    }

    /** Runs the main thread's work until [condition] holds, failing after [timeoutMs]. */
    fun waitFor(timeoutMs: Long = 120_000, condition: () -> Boolean) {
        // The deadline is fixed once; each round runs the looper, checks the condition, then
        // sleeps 20 ms so background threads can progress.
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            // Throws IllegalStateException("Timed out") once the deadline has passed.
            check(System.currentTimeMillis() < end) { "Timed out" }
            Thread.sleep(20)
        }
    }

    /** A cloudy picture with detail at every scale (value noise), like a photo to the detector. */
    fun photo(seed: Long, width: Int = 640, height: Int = 480): Bitmap {
        // Same seed, same pixels: photo(1) twice gives identical bitmaps, which makes the copies
        // true duplicates.
        val random = Random(seed)
        val channels = Array(3) { FloatArray(width * height) }
        for (octave in 0 until 7) {
            // Grid cells per side double each octave: octave 0 has 2, octave 6 has 128.
            val cells = 2 shl octave
            // cells + 1 points per side, so i + 1 and j + 1 stay in range. For x = 639, width 640
            // and 2 cells, gx = 1.996 and i = 1, so i + 1 = 2.
            val grids = Array(3) { Array(cells + 1) { FloatArray(cells + 1) { random.nextFloat() } } }
            // Each octave weighs 0.75 times the previous: 1, 0.75, 0.5625 and so on.
            val amplitude = Math.pow(0.75, octave.toDouble()).toFloat()
            for (y in 0 until height) for (x in 0 until width) {
                val gx = x * cells / width.toFloat()
                val gy = y * cells / height.toFloat()
                val i = gx.toInt()
                val j = gy.toInt()
                for (c in 0 until 3) {
                    val grid = grids[c]
                    // Bilinear interpolation: the top and bottom rows are blended along x, then
                    // blended along y.
                    val top = grid[j][i] + (grid[j][i + 1] - grid[j][i]) * (gx - i)
                    val bottom = grid[j + 1][i] + (grid[j + 1][i + 1] - grid[j + 1][i]) * (gx - i)
                    channels[c][y * width + x] += amplitude * (top + (bottom - top) * (gy - j))
                }
            }
        }
        // Minimum and maximum are taken over all three channels together, so the channels are
        // scaled alike and the colour balance is kept.
        val low = channels.minOf { it.minOrNull()!! }
        val high = channels.maxOf { it.maxOrNull()!! }
        // The low value maps to 0 and the high value to 255; a value midway gives 127 after
        // truncation.
        val pixels = IntArray(width * height) { p ->
            val (r, g, b) = channels.map { ((it[p] - low) / (high - low) * 255f).toInt() }
            Color.rgb(r, g, b)
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }

    /** The views under [root] that show [text], shown or not. */
    fun viewsWithText(root: View, text: String): List<View> = when (root) {
        is TextView -> if (root.text?.toString() == text) listOf(root) else emptyList()
        is ViewGroup -> (0 until root.childCount).flatMap { viewsWithText(root.getChildAt(it), text) }
        else -> emptyList()
    }

    /** The class of the last app screen that [activity] asked to start, or null. */
    fun startedScreen(activity: Activity): String? =
        generateSequence { shadowOf(activity).nextStartedActivity }.mapNotNull { it.component?.className }
            .firstOrNull()

    /** The open dialog's window, or null. */
    fun dialog(): View? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView

    /** Taps the shown view that shows [text] in the open dialog. */
    fun tapInDialog(text: String) {
        // single fails if no shown view, or more than one, has the text.
        viewsWithText(dialog()!!, text).single { it.isShown }.performClick()
        // Runs the work the click posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * JPEG at quality 92 unless given; the parent folders are created, so paths like
     * half/photo.jpg work.
     */
    fun save(bitmap: Bitmap, file: File, quality: Int = 92): File {
        file.parentFile!!.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it) }
        return file
    }

    /**
     * Filtered scaling to half size, for example 640×480 to 320×240.
     */
    fun halfSize(bitmap: Bitmap): Bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.width / 2, bitmap.height / 2, true)

    /**
     * A 90° rotation swaps the sides, so 640×480 becomes 480×640.
     */
    fun turned(bitmap: Bitmap): Bitmap =
        Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, Matrix().apply { setRotate(90f) }, true)
}
