// Stand-in for the maker's dialog library (com.norrifen.smartalert), which no registry serves: a working
// replacement on AppCompat's dialog with only the members that the app calls.
package com.norrifen.smartalert

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog

/**
 * A dialog with an optional header image, a title, a message, a custom view, a progress bar with a status
 * text, a check box and up to three buttons. A button whose listener returns false keeps the dialog open.
 * [cancelable] lets Back close it, [closable] a touch outside, [wide] makes it as wide as the screen.
 */
class SmartAlertDialog @JvmOverloads constructor(
    private val context: Context,
    type: SmartAlertType,
    cancelable: Boolean = true,
    closable: Boolean = true,
    private val wide: Boolean = false
) {
    private val dialog = AppCompatDialog(context)
    private val header = ImageView(context)
    private val title = TextView(context)
    private val message = TextView(context)
    private val custom = FrameLayout(context)
    private val progress = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal)
    private val status = TextView(context)
    private val checkBox = CheckBox(context)
    private val neutral = Button(context)
    private val negative = Button(context)
    private val positive = Button(context)
    private var onDismiss: ((SmartAlertDialog) -> Unit)? = null
    private var onClose: ((SmartAlertDialog) -> Unit)? = null

    init {
        dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(cancelable)
        dialog.setCanceledOnTouchOutside(closable)
        val pad = (16 * context.resources.displayMetrics.density).toInt()
        title.textSize = 20f
        when (type) {
            SmartAlertType.Warning -> title.setTextColor(Color.rgb(0xE6, 0x51, 0x00))
            SmartAlertType.Error -> title.setTextColor(Color.rgb(0xC6, 0x28, 0x28))
            else -> Unit
        }
        progress.isIndeterminate = true
        val buttons = LinearLayout(context)
        buttons.gravity = android.view.Gravity.END
        for (view in arrayOf(header, title, message, custom, progress, status, checkBox, neutral, negative, positive))
            view.visibility = View.GONE
        progress.visibility = if (type == SmartAlertType.Progress) View.VISIBLE else View.GONE
        arrayOf(neutral, negative, positive).forEach { buttons.addView(it) }
        val body = LinearLayout(context)
        body.orientation = LinearLayout.VERTICAL
        body.setPadding(pad, pad, pad, pad)
        arrayOf(title, message, custom, progress, status, checkBox, buttons).forEach { body.addView(it) }
        val root = LinearLayout(context)
        root.orientation = LinearLayout.VERTICAL
        root.addView(header, ViewGroup.LayoutParams.MATCH_PARENT, pad * 4)
        header.scaleType = ImageView.ScaleType.FIT_XY
        root.addView(body)
        dialog.setContentView(root)
        dialog.setOnDismissListener {
            onClose?.invoke(this)
            onDismiss?.invoke(this)
        }
    }

    private fun text(view: TextView, value: CharSequence?) {
        view.text = value
        view.visibility = if (value == null) View.GONE else View.VISIBLE
    }

    private fun button(view: Button, label: CharSequence?, listener: ((SmartAlertDialog) -> Boolean)?) {
        text(view, label)
        view.setOnClickListener { if (listener?.invoke(this) != false) dialog.dismiss() }
    }

    private fun string(id: Int) = context.getString(id)

    fun setImage(drawable: Int) {
        header.setImageResource(drawable)
        header.visibility = View.VISIBLE
    }

    fun setHeaderColor(drawable: Int) = setImage(drawable)

    fun setTitle(id: Int) = text(title, string(id))
    fun setTitleRes(id: Int) = setTitle(id)
    fun setTitleText(value: String?) = text(title, value)
    fun setAlertTitle(value: String) = text(title, value)

    fun setMessage(value: String) = text(message, value)
    fun setMessageRes(id: Int) = text(message, string(id))
    fun setMessageText(value: String?) = text(message, value)
    fun setMessageText(id: Int) = setMessageRes(id)
    fun setAlertMessage(value: String) = text(message, value)

    fun setPositiveButton(label: Int, listener: ((SmartAlertDialog) -> Boolean)?) = button(positive, string(label), listener)
    fun setNegativeButton(label: Int, listener: ((SmartAlertDialog) -> Boolean)?) = button(negative, string(label), listener)
    fun setNeutralButton(label: Int, listener: ((SmartAlertDialog) -> Boolean)? = null) = button(neutral, string(label), listener)
    fun setLinkButton(label: Int, listener: (SmartAlertDialog) -> Boolean) = button(neutral, string(label), listener)
    fun setConfirmButton(label: String, listener: (SmartAlertDialog) -> Boolean) = button(positive, label, listener)

    /** The single button of a message or progress dialog; a null text hides it. */
    fun setButton(label: Int) = button(positive, string(label), null)
    fun setButtonRes(label: Int, listener: (SmartAlertDialog) -> Boolean) = button(positive, string(label), listener)
    fun setButtonText(label: String?) = text(positive, label)

    /** A "don't ask again" box: [listener] hears each change of its state. */
    fun setCheckBox(visible: Boolean, enabled: Boolean, listener: (SmartAlertDialog, Boolean) -> Unit) {
        checkBox.text = "Don't ask again"
        checkBox.visibility = if (visible) View.VISIBLE else View.GONE
        checkBox.isEnabled = enabled
        checkBox.setOnCheckedChangeListener { _, checked -> listener(this, checked) }
    }

    fun setCustomView(view: View) {
        custom.removeAllViews()
        custom.addView(view)
        custom.visibility = View.VISIBLE
    }

    fun setIndeterminate(value: Boolean) {
        progress.isIndeterminate = value
    }

    fun setProgressMax(max: Int) {
        progress.max = max
    }

    fun setSecondaryProgress(value: Int) {
        progress.secondaryProgress = value
        progress.progress = value
    }

    fun setStatusText(value: String?) = text(status, value)

    /** Closes the dialog after [ms] milliseconds if it is still open. */
    fun setTimeout(ms: Long) {
        Handler(Looper.getMainLooper()).postDelayed({ if (dialog.isShowing) dialog.dismiss() }, ms)
    }

    fun setOnDismiss(listener: (SmartAlertDialog) -> Unit) {
        onDismiss = listener
    }

    fun setOnClose(listener: (SmartAlertDialog) -> Unit) {
        onClose = listener
    }

    fun show() {
        dialog.show()
        if (wide) dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    fun cancel() = dialog.cancel()

    fun dismiss() = dialog.dismiss()
}
