/*
 * Shows an image bean's bitmap, loaded asynchronously at a fraction of the screen width, and
 * manages a check button found in its FrameLayout parent. setImage resets the view to a
 * placeholder and disables the button. LoadCallback puts the bitmap in and enables the button, but
 * only while that bean is still current. onAttachedToWindow finds the button once and wires a
 * CheckClickListener to it, enabling it at once if a load has already finished. The loaded flag
 * keeps the button from being enabled for a failed or pending load.
 */
package com.valsara.picadup.activity.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.appcompat.widget.AppCompatImageView;

import com.valsara.picadup.R;
import com.valsara.picadup.application.AppApplication;

import app.digest.ImageBean;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhotoView extends AppCompatImageView {
	@Nullable
	private ImageBean imageBean;
	/**
	 * True only after the current bean's bitmap has arrived; setImage resets it and a failed load
	 * sets it false.
	 */
	private boolean loaded;
	/**
	 * Called by CheckClickListener after each toggle; may be null.
	 */
	private Function1<? super ImageButton, Unit> checkClickListener;
	@Nullable
	private ImageButton checkButton;

	public PhotoView(@NotNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		Intrinsics.checkNotNullParameter(context, "context");
	}

	// Used by CheckClickListener.
	static Function1<? super ImageButton, Unit> getCheckClickListener(PhotoView view) {
		return view.checkClickListener;
	}

	/**
	 * size divides the screen width: a 1080 px wide screen with size 4 requests the bitmap at 270.
	 * A size of zero would throw on the integer division.
	 */
	public final void setImage(@NotNull ImageBean bean,
	                           final int size) {
		Intrinsics.checkNotNullParameter(bean, "bean");
		setImageResource(R.drawable.no_pict);
		ImageButton cb = this.checkButton;
		if(cb != null) {
			cb.setEnabled(false);
		}
		// The bean is set before the request, so the callback's identity check can reject results
		// that belong to an earlier bean.
		this.imageBean = bean;
		this.loaded = false;
		bean.getBitmapU(AppApplication.Companion.getScreenSize().x / size,
		                new LoadCallback());
	}

	@Nullable
	public final ImageBean getImageBean() {
		return this.imageBean;
	}

	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		ViewParent parent = getParent();
		FrameLayout p;
		if(!(parent instanceof FrameLayout)) {
			parent = null;
		}
		p = (FrameLayout)parent;
		if(p != null) {
			// The button is looked up and wired only on the first attach that finds it; later
			// attaches keep it.
			if(this.checkButton != null) {
				return;
			}
			ImageButton cb = p.findViewById(R.id.imageCheck);
			if(cb != null) {
				cb.setEnabled(false);
				cb.setSelected(false);
				cb.setOnClickListener(new CheckClickListener(cb, this));
				// If the image loaded before the view was attached, the callback found no button
				// to enable, so the button is enabled here instead.
				if(this.imageBean != null && this.loaded) {
					cb.setEnabled(true);
					ImageBean imageBean = this.imageBean;
					Intrinsics.checkNotNull(imageBean);
					cb.setSelected(imageBean.isSelected());
				}
				this.checkButton = cb;
			}
		}
	}

	public final void setCheckClickListener(Function1<? super ImageButton, Unit> listener) {
		this.checkClickListener = listener;
	}

	private final class LoadCallback implements Function2<ImageBean, Bitmap, Unit> {
		public void onLoaded(@NotNull ImageBean img,
		                     @Nullable Bitmap bitmap) {
			Intrinsics.checkNotNullParameter(img, "img");
			boolean success;
			// Drops a result for a bean that is no longer shown, for example after the view was
			// reused through setImage.
			if(PhotoView.this.getImageBean() != img) {
				return;
			}
			if(bitmap != null) {
				PhotoView.this.setImageBitmap(bitmap);
				ImageButton cb = PhotoView.this.checkButton;
				if(cb != null) {
					cb.setEnabled(true);
					ImageBean imageBean = PhotoView.this.getImageBean();
					Intrinsics.checkNotNull(imageBean);
					cb.setSelected(imageBean.isSelected());
				}
				success = true;
			} else {
				// A failed load keeps the placeholder and leaves the button disabled.
				PhotoView.this.setImageResource(R.drawable.no_pict);
				success = false;
			}
			PhotoView.this.loaded = success;
		}

		@Override
		public Unit invoke(ImageBean img, Bitmap bitmap) {
			onLoaded(img, bitmap);
			return Unit.INSTANCE;
		}
	}
}
