/*
 * Drives the app screen by screen inside Robolectric and records what each screen shows. The
 * single test, start, prepares the storage volume and then loops. On each pass it runs the looper
 * through idle, hands the current activity to show, answers the grant button and any pending
 * permission request, and moves on to the app activity that was asked to start. It stops when no
 * app activity was asked for. The show method numbers each screen from the shared screens counter,
 * prints the texts that texts gathers by walking the view tree, and draws the window and any open
 * dialog into files through save.
 */
package com.valsara.picadup

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.UserHandle
import android.os.storage.StorageManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.valsara.picadup.activity.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.StorageVolumeBuilder
import java.io.File
import java.nio.file.Files
import java.time.Duration

/**
 * Starts the app in Robolectric, which plays Android: the device gets a primary storage volume holding the
 * pictures of the folder given as -Dpictures, the launcher starts SplashActivity, the storage permission
 * request is answered as the system dialog does when the user taps Allow, and each activity that the app
 * asks to start is started in turn. Each screen's visible texts are printed and its picture is saved in
 * target/start/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    /**
     * The folder and its parents are made when the class is built, so save can write without
     * checking for it.
     */
    private val out = File("target/start").apply { mkdirs() }
    /**
     * Counts the screens shown so far. show raises it before use, so the first file name starts
     * with 01.
     */
    private var screens = 0

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val volume = Files.createTempDirectory("storage").toFile()
        // Without -Dpictures the volume stays empty. Otherwise the folder is copied under Pictures
        // keeping its own name, so a folder named trip lands at Pictures/trip.
        System.getProperty("pictures")?.let { File(it).copyRecursively(File(volume, "Pictures/" + File(it).name)) }
        shadowOf(app.getSystemService(StorageManager::class.java)).addStorageVolume(
            StorageVolumeBuilder("primary", volume, "Phone", UserHandle.getUserHandleForUid(0), "mounted")
                .setIsPrimary(true).setIsEmulated(true).build()
        )
        println("Storage: $volume")

        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, SplashActivity::class.java)
        var controller: ActivityController<out Activity> = Robolectric.buildActivity(SplashActivity::class.java, launch).setup()
        while (true) {
            val activity = controller.get()
            idle()
            show(activity)
            val shadow = shadowOf(activity)
            // Taps at most once per screen: once this activity has requested a permission the
            // shadow keeps that request, and the tap is skipped.
            if (activity.findViewById<View>(R.id.grantButton)?.isShown == true && shadow.lastRequestedPermission == null) {
                println("> tap ${activity.getString(R.string.grant)}")
                activity.findViewById<View>(R.id.grantButton).performClick()
                idle()
            }
            shadow.lastRequestedPermission?.let { request ->
                println("> Allow ${request.requestedPermissions.joinToString()}")
                // The permissions are granted to the application first, so later permission checks
                // pass. The activity then gets a result array of the same length with every entry
                // granted.
                shadowOf(app).grantPermissions(*request.requestedPermissions)
                val granted = IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED }
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted)
                idle()
            }
            // generateSequence stops at the first null, so every queued intent is drained on each
            // pass and none carries over to the next screen.
            val started = generateSequence { shadow.nextStartedActivity }.toList().reversed()
            started.filter { it.component?.packageName != app.packageName }.forEach { println("> (not an app screen) $it") }
            // Only intents naming this package are started. The last entry of the reversed list is
            // the first one the shadow handed back. With none, the loop ends.
            val next = started.lastOrNull { it.component?.packageName == app.packageName } ?: break
            println("> start ${next.component!!.className}")
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(next.component!!.className) as Class<out Activity>
            // The old activity is paused and stopped before the next one is set up. It is
            // destroyed only if it finished itself, so a screen left behind stays alive.
            controller.pause().stop()
            if (activity.isFinishing) controller.destroy()
            controller = Robolectric.buildActivity(type, next).setup()
        }
    }

    /** Lets the app's timers and background work run, as the device's time goes on. */
    private fun idle() {
        // Thirty steps of 100 ms move the main looper on by 3 seconds of device time. The short
        // real sleeps give other threads time to post their results before the next step.
        repeat(30) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    private fun show(activity: Activity) {
        val name = "%02d-%s".format(++screens, activity.javaClass.simpleName)
        println("== $name")
        texts(activity.window.decorView).forEach { println("  $it") }
        save(activity.window.decorView, File(out, "$name.png"))
        val dialog: Dialog? = ShadowDialog.getLatestDialog()
        // A dialog is reported only if it belongs to this activity or to none, so a dialog left
        // from an earlier screen is not printed again.
        if (dialog != null && dialog.isShowing && dialog.ownerActivity in listOf(null, activity)) {
            println("  -- dialog")
            texts(dialog.window!!.decorView).forEach { println("  $it") }
            save(dialog.window!!.decorView, File(out, "$name-dialog.png"))
        }
    }

    /**
     * The walk is depth first, so texts come out in layout order. A hidden view cuts off its whole
     * subtree, and blank texts are dropped.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun save(view: View, file: File) {
        // A view that has not been laid out has zero size, and createBitmap rejects a zero width
        // or height, so nothing is saved for it.
        if (view.width <= 0 || view.height <= 0) return
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // PNG is lossless, so the quality value of 100 has no effect.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  (saved $file)")
    }
}
