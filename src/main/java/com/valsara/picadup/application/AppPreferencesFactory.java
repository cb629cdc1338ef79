/*
 * Builds AppPreferences for the singleton holder in AppPreferences.Companion, which is given this
 * object as its factory function. invoke goes through the constructor that takes a marker, because
 * the one-argument constructor is private.
 */
package com.valsara.picadup.application;

import android.content.Context;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

/**
 * Creates the preferences object for the app.
 */
final class AppPreferencesFactory implements Function1<Context, AppPreferences> {
	public static final AppPreferencesFactory INSTANCE = new AppPreferencesFactory();

	private AppPreferencesFactory() {
	}

	@Override
	public final AppPreferences invoke(@NotNull Context context) {
		Intrinsics.checkNotNullParameter(context, "p1");
		return new AppPreferences(context, (DefaultConstructorMarker)null);
	}
}
