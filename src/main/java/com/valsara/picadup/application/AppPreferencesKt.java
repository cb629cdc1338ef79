/*
 * Gives any Context access to the shared AppPreferences. The application context is what gets
 * passed to the singleton holder, so a caller holding an activity or view context still hands the
 * holder the application context.
 */
package com.valsara.picadup.application;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

public final class AppPreferencesKt {
	@NotNull
	public static final AppPreferences getAppPreferences(@NotNull Context context) {
		Intrinsics.checkNotNullParameter(context, "$this$appPreferences");
		Context applicationContext = context.getApplicationContext();
		Intrinsics.checkNotNullExpressionValue(applicationContext, "applicationContext");
		return AppPreferences.Companion.getInstance(applicationContext);
	}
}
