/*
 * Wraps a runtime permission request in a headless fragment that reports one integer outcome to
 * its host activity. attachFragment finds or adds the fragment under a tag built from an id and
 * the request code. It passes the request code, the permissions and optional three-string dialog
 * texts as arguments, which onCreate checks. requestPermissions does one of four things: reports
 * success at once, asks the system directly for permissions not yet recorded in PermissionPrefs,
 * shows a rationale dialog, or falls back to a sorry dialog. onRequestPermissionsResult applies
 * the same outcome rules to the system's answer: 1 when any permission is granted, 0 while a
 * rationale can still be shown, and -1 on the sorry path.
 */
package app.permission

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.norrifen.smartalert.SmartAlertType
import com.norrifen.smartalert.SmartAlertDialog

class RequestPermissionFragment : Fragment {

    /**
     * -1 marks the fragment as not yet configured; onCreate replaces it with the value from the
     * arguments.
     */
    constructor() : super() {
        this.requestCode = -1
    }

    /**
     * Only ever cleared; clearCache runs when the view is destroyed.
     */
    private var cache: HashMap<Any, Any>? = null
    /**
     * This is the attached activity itself, cast back to Context wherever one is needed. It is
     * null after onDetach, which makes the public methods return early.
     */
    private var listener: PermissionCallback? = null
    private lateinit var permissions: Array<String>
    private var requestCode: Int = -1
    /**
     * When present, it holds at least three entries used as title, message and confirm button
     * label. sorryTexts uses the same layout.
     */
    private var rationaleTexts: Array<String>? = null
    private var sorryTexts: Array<String>? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Both checks run before listener is set, so an unsuitable host fails at attach time
        // instead of at the first callback.
        if (context !is FragmentActivity) {
            throw IllegalArgumentException("Fragment should be attached to an FragmentActivity")
        }
        if (context !is PermissionCallback) {
            throw IllegalArgumentException("The fragment activity should implements RequestPermissionFragment.OnPermission")
        }
        listener = context
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the fragment across configuration changes, so the fields parsed below survive a
        // rotation. onAttach still rebinds the listener to the new activity.
        retainInstance = true
        val args = this.arguments ?: throw IllegalArgumentException("Arguments should be provided")
        this.requestCode = args.getInt("RequestCode", -1)
        // Zero is accepted; only a missing key (default -1) or a negative value is rejected.
        if (this.requestCode < 0) {
            throw IllegalArgumentException("A request code should be provided")
        }
        val perms = args.getStringArray("Permissions")
        if (perms == null || perms.isEmpty()) {
            throw IllegalArgumentException("Permissions should be provided")
        }
        this.permissions = perms
        this.rationaleTexts = args.getStringArray("DialogRationale")
        // For example, a two-string array is rejected here. attachFragment drops such an array, so
        // it never reaches this check from there.
        if (rationaleTexts != null && rationaleTexts!!.count() < 3) {
            throw IllegalArgumentException("The rationale text strings should have a length of 3")
        }
        this.sorryTexts = args.getStringArray("DialogSorry")
        if (sorryTexts != null && sorryTexts!!.count() < 3) {
            throw IllegalArgumentException("The sorry text strings should have a length of 3")
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Results for other request codes are passed to the base class untouched.
        if (requestCode == this.requestCode) {
            // Empty arrays mean the request was interrupted, not answered: nothing is reported.
            if (grantResults.isEmpty()) return
            val context = this.listener as Context? ?: return
            // One granted permission is enough for result 1; for example, READ granted with WRITE
            // denied still reports 1.
            if (isAnyGranted(context, permissions)) {
                this.listener!!.onPermissionResult(requestCode, 1)
            } else {
                // If the system would still show a rationale for any permission, 0 is reported
                // with no dialog. Otherwise the denial goes to the sorry path.
                for (permission in permissions) {
                    if (shouldShowRequestPermissionRationale(permission)) {
                        this.listener!!.onPermissionResult(requestCode, 0)
                        return
                    }
                }
                showSorryDialog(context)
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Unlike the request flow, this requires every permission to be granted, not just one, and
     * returns false when detached.
     */
    fun arePermissionsGranted(): Boolean {
        val context = this.listener as Context? ?: return false
        return areAllGranted(context, this.permissions)
    }

    fun requestPermissions() {
        this.listener?.let {
            val context = it as Context
            if (isAnyGranted(context, this.permissions)) {
                it.onPermissionResult(this.requestCode, 1)
            } else {
                // Permissions never asked for before are requested directly
                var allRequested = true
                for (permission in this.permissions) {
                    if (!PermissionPrefs.INSTANCE.isRequested(context, permission)) {
                        PermissionPrefs.INSTANCE.markRequested(context, permission)
                        allRequested = false
                    }
                }
                if (!allRequested) {
                    this.requestPermissions(this.permissions, this.requestCode)
                    return
                }
                // Reached only when every permission was marked as requested before.
                var showRationale = false
                for (permission in this.permissions) {
                    if (this.shouldShowRequestPermissionRationale(permission)) {
                        showRationale = true
                        break
                    }
                }
                if (showRationale) {
                    val texts = this.rationaleTexts
                    if (texts != null) {
                        val alert = SmartAlertDialog(context, SmartAlertType.Warning, false, false)
                        alert.setAlertTitle(texts[0])
                        alert.setAlertMessage(texts[1])
                        // Confirming the rationale issues the system request again; the lambda's
                        // true is returned to the dialog.
                        alert.setConfirmButton(texts[2]) {
                            this@RequestPermissionFragment.requestPermissions(
                                this@RequestPermissionFragment.permissions,
                                this@RequestPermissionFragment.requestCode)
                            true
                        }
                        alert.show()
                    } else {
                        // Without rationale texts, the request goes straight to the system.
                        this.requestPermissions(this.permissions, this.requestCode)
                    }
                } else {
                    // No permission would show a rationale here, so the sorry path reports -1.
                    showSorryDialog(context)
                }
            }
        }
    }

    /**
     * With texts, -1 is delivered only when the user taps the confirm button; without texts, it is
     * delivered at once. The listener is read at click time, so a fragment detached by then
     * reports nothing.
     */
    private fun showSorryDialog(context: Context) {
        val texts = this.sorryTexts
        if (texts != null) {
            val alert = SmartAlertDialog(context, SmartAlertType.Error, false, false)
            alert.setAlertTitle(texts[0])
            alert.setAlertMessage(texts[1])
            alert.setConfirmButton(texts[2]) {
                this@RequestPermissionFragment.listener?.onPermissionResult(this@RequestPermissionFragment.requestCode, -1)
                true
            }
            alert.show()
        } else {
            this.listener?.onPermissionResult(this.requestCode, -1)
        }
    }

    fun clearCache() {
        this.cache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }

    override fun onDetach() {
        super.onDetach()
        this.listener = null
    }
    companion object {
        /**
         * The fixed permission set used by attachStorageFragment.
         */
        private val STORAGE_PERMISSIONS: Array<String> = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

        /**
         * Stops at the first permission not granted; an empty array yields true.
         */
        fun areAllGranted(context: Context, permissions: Array<String>): Boolean {
            for (permission in permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false
                }
            }
            return true
        }

        fun attachFragment(context: FragmentActivity, id: String, permissions: Array<String>, requestCode: Int, rationaleTexts: Array<String>?, sorryTexts: Array<String>?): RequestPermissionFragment {
            val fragmentManager = context.supportFragmentManager
            // For example, id "a." and code 7 give the tag "a.7". Repeating that call returns the
            // existing fragment with its original arguments, ignoring the new permissions and
            // texts.
            val fragmentTag = id + requestCode.toString()
            var requestPermissionFragment = fragmentManager.findFragmentByTag(fragmentTag) as RequestPermissionFragment?
            if (requestPermissionFragment == null) {
                requestPermissionFragment = RequestPermissionFragment()
                val transaction = fragmentManager.beginTransaction()
                transaction.add(requestPermissionFragment, fragmentTag)
                transaction.commit()

                val bundle = Bundle()
                bundle.putInt("RequestCode", requestCode)
                bundle.putStringArray("Permissions", permissions)
                // Arrays shorter than three are left out, so the dialog is skipped instead of
                // onCreate throwing.
                if (rationaleTexts != null && rationaleTexts.count() >= 3) {
                    bundle.putStringArray("DialogRationale", rationaleTexts)
                }
                if (sorryTexts != null && sorryTexts.count() >= 3) {
                    bundle.putStringArray("DialogSorry", sorryTexts)
                }
                // commit only schedules the transaction, so these arguments are set before the
                // fragment's onCreate reads them.
                requestPermissionFragment.arguments = bundle
            }
            return requestPermissionFragment
        }

        fun attachStorageFragment(context: FragmentActivity, requestCode: Int, rationaleTexts: Array<String>?, sorryTexts: Array<String>?): RequestPermissionFragment {
            return attachFragment(context, "com.example.androidperm.STORAGE.", STORAGE_PERMISSIONS, requestCode, rationaleTexts, sorryTexts)
        }

        /**
         * Returns true on the first granted permission; an empty array yields false.
         */
        fun isAnyGranted(context: Context, permissions: Array<String>): Boolean {
            for (permission in permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
                    return true
                }
            }
            return false
        }
    }

    /**
     * The host activity must implement this; result takes the values 1, 0 or -1 produced by this
     * fragment.
     */
    interface PermissionCallback {
        fun onPermissionResult(requestCode: Int, result: Int)
        object DefaultHelper
    }

}
