// Stand-in for the maker's dialog library (com.norrifen.smartalert), which no registry serves.
package com.norrifen.smartalert

import android.content.Context

/** A message with one button; [setOnAction]'s action runs when that button is pressed. */
class MessageDialog(context: Context) {
    private val alert = SmartAlertDialog(context, SmartAlertType.CustomImage)
    private var action: ((MessageDialog) -> Unit)? = null

    fun setTitleText(value: String?) = alert.setTitleText(value)

    fun setMessageText(value: String?) = alert.setMessageText(value)

    fun setButton(label: String) = alert.setConfirmButton(label) {
        action?.invoke(this)
        true
    }

    fun setOnAction(listener: (MessageDialog) -> Unit) {
        action = listener
    }

    fun show() = alert.show()
}
