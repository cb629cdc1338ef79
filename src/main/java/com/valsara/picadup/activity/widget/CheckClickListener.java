/*
 * Toggles the selection of the image shown in a PhotoView when its check button is tapped, keeps
 * the model's selected count in step, and then notifies the PhotoView's own listener. The button's
 * selected state is always refreshed from the image bean after the attempt, so it matches the bean
 * even when the change is refused.
 */
package com.valsara.picadup.activity.widget;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;

import app.digest.ImageBean;
import app.digest.ModelManagerKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/**
 * Handles the check button's click.
 */
final class CheckClickListener implements android.view.View.OnClickListener {
	final ImageButton button;
	final PhotoView photoView;

	CheckClickListener(ImageButton button,
	                   PhotoView photoView) {
		super();
		this.button = button;
		this.photoView = photoView;
	}

	public final void onClick(View view) {
		ImageBean imageBean;
		Function1<? super ImageButton, Unit> listener;
		// Taps made before an image is set do nothing, and the PhotoView listener is not called
		// either.
		if((imageBean = this.photoView.getImageBean()) != null) {
			boolean newSelected = !imageBean.isSelected();
			// The model count changes only when trySetSelected accepts the new state, so a refused
			// toggle leaves the count unchanged.
			if(imageBean.trySetSelected(newSelected)) {
				Context context = this.button.getContext();
				Intrinsics.checkNotNullExpressionValue(context, "context");
				ModelManagerKt.getModelManager(context).countSelected(imageBean, newSelected);
			}
			this.button.setSelected(imageBean.isSelected());
			// Read through PhotoView's static accessor because the field is private; the listener
			// receives the button after its state has been updated.
			if((listener = PhotoView.getCheckClickListener(this.photoView)) != null) {
				listener.invoke(this.button);
			}
		}
	}
}
