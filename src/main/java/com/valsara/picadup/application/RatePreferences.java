package com.valsara.picadup.application;

import android.content.Context;
import android.content.SharedPreferences;

import app.dialogs.RatePrefs;
import app.singleton.SingletonHolder;

import kotlin.jvm.internal.DefaultConstructorMarker;

import org.jetbrains.annotations.NotNull;

/**
 * Tracks runs and deletions used to decide when to ask for a rating.
 */
public final class RatePreferences {
	/**
	 * The context used to access the rating preferences.
	 */
	private final Context context;
	/**
	 * The shared preferences used to store the counters.
	 */
	private final SharedPreferences prefs;

	@NotNull
	public static final RatePreferences.Companion Companion = new RatePreferences.Companion((DefaultConstructorMarker)null);

	/**
	 * Gets the number of bytes deleted.
	 *
	 * @return The number of bytes deleted.
	 */
	public final long getDeletedBytes() {
		return this.prefs.getLong("delBytes", 0L);
	}

	/**
	 * Gets the number of images deleted.
	 *
	 * @return The number of images deleted.
	 */
	public final int getDeletedCount() {
		return this.prefs.getInt("delCount", 0);
	}

	/**
	 * Gets the timestamp for the last run (i.e. since the app was last used).
	 *
	 * @return The timestamp for the last run (i.e. since the app was last used).
	 */
	public final long getLastRun() {
		// Defaults to 0 when no run has been recorded, unlike the -1 in AppPreferences.getLastRun.
		return this.prefs.getLong("lastRun", 0L);
	}

	/**
	 * Gets the number of times that the app has been run by the user.
	 *
	 * @return The number of times that the app has been run by the user.
	 */
	public final int getRunCount() {
		return this.prefs.getInt("runCount", 0);
	}

	/**
	 * Records the number of images and size of data deleted.
	 * The stored count is only added to while some bytes have been recorded.
	 *
	 * @param deletedCount The number of images deleted.
	 * @param deletedBytes The number of bytes of data deleted.
	 */
	public final void recordDeletion(int deletedCount, long deletedBytes) {
		SharedPreferences preferences = this.prefs;
		int storedCount = preferences.getInt("delCount", 0);
		long storedBytes = preferences.getLong("delBytes", 0L);
		// Stored count 7 with stored bytes 0, then recording (2, 500), leaves a count of 2 and 500
		// bytes.
		int baseCount = storedBytes != 0L ? storedCount : 0;
		this.prefs.edit().putInt("delCount", baseCount + deletedCount).putLong("delBytes", storedBytes +
				deletedBytes).apply();
	}

	/**
	 * Counts a run and sets the timestamp of the last run.
	 */
	public final void recordRun() {
		int runCount = this.prefs.getInt("runCount", 0);
		// Adds one to the run count and stamps the current time in milliseconds, in one apply().
		this.prefs.edit().putInt("runCount", runCount + 1).putLong("lastRun", System.currentTimeMillis()).apply();
	}

	/**
	 * Determines if the user should be 'prompted' to rate the app: it must be a good time
	 * for a rating, and the app must have run at least 10 times or at least 50 deletions
	 * must have been recorded.
	 *
	 * @return True if the conditions for a prompt are met.
	 */
	public final boolean shouldPromptRate() {
		boolean conditionMet;
		if(!RatePrefs.INSTANCE.isGoodTimeForRating(this.context))
			conditionMet = false;
		else {
			int runCount = this.getRunCount();
			int deletedCount = this.getDeletedCount();
			// 9 runs with 49 deletions gives false. 10 runs, or 50 deletions, gives true when it
			// is a good time.
			if(runCount < 10 && deletedCount < 50)
				conditionMet = false;
			else
				conditionMet = true;
		}
		return conditionMet;
	}

	private RatePreferences(Context context) {
		super();
		this.context = context;
		// Through getRatePreferences, the held context is always the application context.
		this.prefs = RatePrefs.INSTANCE.getRatePrefs(this.context);
	}

	public RatePreferences(Context context, DefaultConstructorMarker marker) {
		this(context);
	}

	/**
	 * Resets the first use and clears the counters and the last run.
	 */
	public final void clear() {
		// Resets first use first, then removes all four counters in one apply().
		RatePrefs.INSTANCE.resetFirstUse(this.context);
		this.prefs.edit().remove("runCount").remove("lastRun").remove("delCount").remove("delBytes").apply();
	}

	public static final class Companion extends SingletonHolder<RatePreferences, Context> {
		private Companion() {
			super(RatePreferencesFactory.INSTANCE);
		}

		public Companion(DefaultConstructorMarker marker) {
			this();
		}
	}
}
