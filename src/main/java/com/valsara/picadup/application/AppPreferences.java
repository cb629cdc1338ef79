package com.valsara.picadup.application;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import androidx.preference.PreferenceManager;

import com.valsara.picadup.R;

import app.singleton.SingletonHolder;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

/**
 * Typed access to the default shared preferences. Most keys are static and are only set by
 * Companion.onCreated. Their getters and setters throw UninitializedPropertyAccessException if a
 * key is still unset.
 */
public final class AppPreferences {
	private static String AUTOMATIC_MARK;
	private static String CONFIRM_DELETE;
	private static String DUP_STRENGTH;
	private static String KEEP_SCREEN_ON;
	private static String MAX_IMAGE_SIZE;
	private static String SCAN_HIDDEN;
	/**
	 * The default value (as text) of the string in the preferences for image size.
	 */
	@NotNull
	private final String defaultMaxImageSize;
	/**
	 * The default value (as text) of the string in the preferences for duplicate detection strength.
	 */
	@NotNull
	private final String defaultDupStrength;
	private final SharedPreferences prefs;
	@NotNull
	public static final AppPreferences.Companion Companion = new AppPreferences.Companion((DefaultConstructorMarker)null);

	/**
	 * Gets a value indicating whether to present a confirmation prompt before deleting.
	 *
	 * @return True (the default) if a confirmation is asked before deleting.
	 */
	public final boolean isConfirmDelete() {
		SharedPreferences preferences = this.prefs;
		String key = CONFIRM_DELETE;
		// The key is read before the check, but the throw happens before the null key could reach
		// the preferences.
		if(CONFIRM_DELETE == null) {
			Intrinsics.throwUninitializedPropertyAccessException("CONFIRM_DELETE");
		}

		return preferences.getBoolean(key, true);
	}

	/**
	 * Gets the duplicate detection strength from the shared preferences.
	 *
	 * @return The first character of the stored strength.
	 */
	public final char getDupStrength() {
		SharedPreferences preferences = this.prefs;
		String key = DUP_STRENGTH;
		if(DUP_STRENGTH == null) {
			Intrinsics.throwUninitializedPropertyAccessException("DUP_STRENGTH");
		}

		String value = preferences.getString(key, this.defaultDupStrength);
		Intrinsics.checkNotNull(value);
		// Only the first character is returned. An empty stored string throws
		// StringIndexOutOfBoundsException.
		return value.charAt(0);
	}

	/**
	 * Gets the timestamp of the last 'run' (session) as recorded in the shared preferences.
	 *
	 * @return The timestamp for the last 'run' (session), or -1 if none was recorded.
	 */
	public final long getLastRun() {
		// The key name is fixed in code, and the default here is -1. RatePreferences.getLastRun
		// reads the same key name with a default of 0.
		return this.prefs.getLong("lastRun", -1L);
	}

	/**
	 * Gets the largest image size.
	 *
	 * @return the stored size, or 480 if the stored value is not a number.
	 */
	public final int getMaxImageSize() {
		int size;

		try {
			SharedPreferences preferences = this.prefs;
			String key = MAX_IMAGE_SIZE;
			if(MAX_IMAGE_SIZE == null) {
				Intrinsics.throwUninitializedPropertyAccessException("MAX_IMAGE_SIZE");
			}

			String value = preferences.getString(key, this.defaultMaxImageSize);
			Intrinsics.checkNotNull(value);
			// A stored value that is not a number falls back to 480, not to the resource default.
			// Zero and negative numbers pass through unchanged.
			size = Integer.parseInt(value);
		} catch (NumberFormatException e) {
			size = 480;
		}

		return size;
	}

	/**
	 * Gets the type of scan that should be done by default.
	 *
	 * @return an integer label of the scan.
	 */
	public final int getScanType() {
		// Fixed key name with a default of 0. setScanType writes the same key.
		return this.prefs.getInt("pref_type_scan", 0);
	}

	/**
	 * Returns a value indicating whether to automatically mark images.
	 *
	 * @return True if automatic marking is on (off by default).
	 */
	public final boolean isAutomaticMark() {
		SharedPreferences preferences = this.prefs;
		String key = AUTOMATIC_MARK;
		if(AUTOMATIC_MARK == null) {
			Intrinsics.throwUninitializedPropertyAccessException("AUTOMATIC_MARK");
		}

		return preferences.getBoolean(key, false);
	}

	/**
	 * Gets a value indicating whether to keep the screen on.
	 *
	 * @return True (the default) if the screen should stay on.
	 */
	public final boolean isKeepScreenOn() {
		SharedPreferences preferences = this.prefs;
		String key = KEEP_SCREEN_ON;
		if(KEEP_SCREEN_ON == null) {
			Intrinsics.throwUninitializedPropertyAccessException("KEEP_SCREEN_ON");
		}

		return preferences.getBoolean(key, true);
	}

	/**
	 * Gets a value indicating whether to scan hidden folders.
	 *
	 * @return True if hidden folders are scanned (off by default).
	 */
	public final boolean isScanHidden() {
		SharedPreferences preferences = this.prefs;
		String key = SCAN_HIDDEN;
		if(SCAN_HIDDEN == null) {
			Intrinsics.throwUninitializedPropertyAccessException("SCAN_HIDDEN");
		}

		return preferences.getBoolean(key, false);
	}

	/**
	 * Sets a value indicating whether to present a confirmation prompt before deleting.
	 *
	 * @param confirm If true then a confirmation is asked before deleting.
	 */
	public final void setConfirmDelete(boolean confirm) {
		SharedPreferences.Editor editor = this.prefs.edit();
		String key = CONFIRM_DELETE;
		if(CONFIRM_DELETE == null) {
			Intrinsics.throwUninitializedPropertyAccessException("CONFIRM_DELETE");
		}

		// apply() writes to disk asynchronously; later reads on this object see the new value at
		// once.
		editor.putBoolean(key, confirm).apply();
	}

	/**
	 * Stores the timestamp of the last 'run' (session) in the shared preferences.
	 *
	 * @param lastRun The timestamp of the last 'run' (session) as to write in the shared preferences.
	 */
	public final void setLastRun(long lastRun) {
		this.prefs.edit().putLong("lastRun", lastRun).apply();
	}

	/**
	 * Sets the scan type that should be done by default.
	 *
	 * @param value The integer label of the scan type.
	 */
	public final void setScanType(int value) {
		this.prefs.edit().putInt("pref_type_scan", value).apply();
	}

	/**
	 * The resource defaults are read once, when the object is built.
	 */
	private AppPreferences(Context context) {
		super();
		this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String value = context.getString(R.string.prefMaxImageSizeDefault);
		Intrinsics.checkNotNullExpressionValue(value, "context.getString(R.stri\u2026.prefMaxImageSizeDefault)");
		this.defaultMaxImageSize = value;
		value = context.getString(R.string.prefDupStrengthDefault);
		Intrinsics.checkNotNullExpressionValue(value, "context.getString(R.string.prefDupStrengthDefault)");
		this.defaultDupStrength = value;
	}

	public AppPreferences(Context context, DefaultConstructorMarker marker) {
		this(context);
	}

	/**
	 * Holds the single AppPreferences and fills the static keys. Every key-based getter depends on
	 * onCreated having run.
	 */
	public static final class Companion extends SingletonHolder<AppPreferences, Context> {
		/**
		 * Reads the preference keys from the resources.
		 *
		 * @param arg Context used to read the resources.
		 */
		@Override
		protected void onCreated(@NotNull Context arg) {
			Intrinsics.checkNotNullParameter(arg, "arg");
			Resources resources = arg.getResources();
			String key = resources.getString(R.string.prefScreenSaverKey);
			Intrinsics.checkNotNullExpressionValue(key, "resources.getString(R.string.prefScreenSaverKey)");
			AppPreferences.KEEP_SCREEN_ON = key;
			key = resources.getString(R.string.prefScanHiddenFoldersKey);
			Intrinsics.checkNotNullExpressionValue(key, "resources.getString(R.st\u2026prefScanHiddenFoldersKey)");
			AppPreferences.SCAN_HIDDEN = key;
			key = resources.getString(R.string.prefAutoMarkKey);
			Intrinsics.checkNotNullExpressionValue(key, "resources.getString(R.string.prefAutoMarkKey)");
			AppPreferences.AUTOMATIC_MARK = key;
			key = resources.getString(R.string.prefImageSizeKey);
			Intrinsics.checkNotNullExpressionValue(key, "resources.getString(R.string.prefImageSizeKey)");
			AppPreferences.MAX_IMAGE_SIZE = key;
			key = resources.getString(R.string.prefDupStrengthKey);
			Intrinsics.checkNotNullExpressionValue(key, "resources.getString(R.string.prefDupStrengthKey)");
			AppPreferences.DUP_STRENGTH = key;
			key = resources.getString(R.string.prefConfirmDeletionKey);
			Intrinsics.checkNotNullExpressionValue(key, "resources.getString(R.st\u2026g.prefConfirmDeletionKey)");
			AppPreferences.CONFIRM_DELETE = key;
		}

		private Companion() {
			// Instances are built by AppPreferencesFactory.
			super(AppPreferencesFactory.INSTANCE);
		}

		public Companion(DefaultConstructorMarker marker) {
			this();
		}
	}
}
