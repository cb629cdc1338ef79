/*
 * Creates RatePreferences for the singleton holder in RatePreferences.Companion. It uses the
 * marker constructor because the one-argument constructor is private.
 */
package com.valsara.picadup.application;

import android.content.Context;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

final class RatePreferencesFactory implements Function1<Context, RatePreferences> {
	public static final RatePreferencesFactory INSTANCE = new RatePreferencesFactory();

	private RatePreferencesFactory() {
	}

	@Override
	public final RatePreferences invoke(@NotNull Context context) {
		Intrinsics.checkNotNullParameter(context, "p1");
		return new RatePreferences(context, (DefaultConstructorMarker)null);
	}
}
