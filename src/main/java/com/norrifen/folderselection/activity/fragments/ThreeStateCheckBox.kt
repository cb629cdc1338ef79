/*
 * Shows a three-valued selection on a two-state check box, using its opacity as the third cue.
 */
package com.norrifen.folderselection.activity.fragments

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatCheckBox
import app.filetree.FileTree.SelectState

/** A check box that shows All as checked, None as unchecked and Partial as checked and half transparent. */
class ThreeStateCheckBox(context: Context, attrs: AttributeSet?) : AppCompatCheckBox(context, attrs) {
    fun setCheckState(state: SelectState) {
        isChecked = state != SelectState.None
        // isChecked is true for both All and Partial, so only alpha tells them apart.
        alpha = if (state == SelectState.Partial) 0.5f else 1f
    }
}
