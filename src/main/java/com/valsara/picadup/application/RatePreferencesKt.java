/*
 * Gives any Context the shared RatePreferences. The application context, not the caller's own
 * context, is passed to the singleton holder.
 */
package com.valsara.picadup.application;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

public final class RatePreferencesKt {
	@NotNull
	public static final RatePreferences getRatePreferences(@NotNull Context context) {
		Intrinsics.checkNotNullParameter(context, "$this$ratePreferences");
		Context applicationContext = context.getApplicationContext();
		Intrinsics.checkNotNullExpressionValue(applicationContext, "applicationContext");
		return RatePreferences.Companion.getInstance(applicationContext);
	}
}
