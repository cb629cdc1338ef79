package com.valsara.picadup.application;

import android.content.Context;

import app.singleton.SingletonHolder;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

public final class AppPreferencesKt {
	@NotNull
	public static final AppPreferences getAppPreferences(@NotNull Context $this$appPreferences) {
		Intrinsics.checkNotNullParameter($this$appPreferences, "$this$appPreferences");
		SingletonHolder holder = AppPreferences.Companion;
		// The holder always gets the application context, whatever context the caller passes.
		Context applicationContext = $this$appPreferences.getApplicationContext();
		Intrinsics.checkNotNullExpressionValue(applicationContext, "applicationContext");
		return (AppPreferences)holder.getInstance(applicationContext);
	}
}
