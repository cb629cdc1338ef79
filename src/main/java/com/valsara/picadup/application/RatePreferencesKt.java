package com.valsara.picadup.application;

import android.content.Context;

import app.singleton.SingletonHolder;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

public final class RatePreferencesKt {
	@NotNull
	public static final RatePreferences getRatePreferences(@NotNull Context $this$ratePreferences) {
		Intrinsics.checkNotNullParameter($this$ratePreferences, "$this$ratePreferences");
		SingletonHolder holder = RatePreferences.Companion;
		// Using the application context means RatePreferences, which stores its context, never
		// holds the caller's activity.
		Context applicationContext = $this$ratePreferences.getApplicationContext();
		Intrinsics.checkNotNullExpressionValue(applicationContext, "applicationContext");
		return (RatePreferences)holder.getInstance(applicationContext);
	}
}
