/*
 * Stores rating-prompt state in a private preferences file and decides when to ask for a rating.
 * Callers record first use once, record each ask with setLastAskTimeForRate, and store the user's
 * answer with setRated or setDontAskForRating. isGoodTimeForRating combines these timestamps and
 * flags, and clears the answer flags once the last ask is over 180 days old.
 */
package app.dialogs;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import app.browser.BrowserKt;

import kotlin.jvm.internal.Intrinsics;

public final class RatePrefs {
    /**
     * Single shared instance; it holds no state, since every value lives in the preferences.
     */
    public static final RatePrefs INSTANCE = new RatePrefs();

    private RatePrefs() {}

    private final boolean isDontRate(Context context) {
        return getRatePrefs(context).getBoolean("dontRate", false);
    }

    private final long getLastAskTime(Context context) {
        // A missing value defaults to now, so before any ask is recorded the elapsed days are 0.
        return getRatePrefs(context).getLong("lastAsk", System.currentTimeMillis());
    }

    public final long getFirstUseTime(Context context) {
        Intrinsics.checkNotNullParameter(context, "$this$firstUse");
        // Defaults to now when unset, which counts as zero days of use.
        return getRatePrefs(context).getLong("firstRun", System.currentTimeMillis());
    }

    public final SharedPreferences getRatePrefs(Context context) {
        Intrinsics.checkNotNullParameter(context, "$this$ratePrefs");
        SharedPreferences sharedPreferences = context.getSharedPreferences("rating", Context.MODE_PRIVATE);
        Intrinsics.checkNotNullExpressionValue(sharedPreferences, "getSharedPreferences(\"ra…g\", Context.MODE_PRIVATE)");
        return sharedPreferences;
    }

    public final boolean isRated(Context context) {
        Intrinsics.checkNotNullParameter(context, "$this$ratingDone");
        return getRatePrefs(context).getBoolean("isRated", false);
    }

    public final boolean isGoodTimeForRating(Context context) {
        Intrinsics.checkNotNullParameter(context, "$this$isGoodTimeForRating");
        // Whole days since the last ask, rounded down; 45.9 days gives 45.
        int daysSinceAsk = (int) ((System.currentTimeMillis() - getLastAskTime(context)) / DateUtils.DAY_IN_MILLIS);
        // After 180 days the rating state starts over.
        if (daysSinceAsk > 180) {
            // This call keeps the old day count, but later calls read the missing lastAsk as now,
            // so the 30-day wait starts again.
            getRatePrefs(context).edit().remove("isRated").remove("dontRate").remove("lastAsk").apply();
        }
        boolean dontRate = isDontRate(context);
        boolean goodTime = false;
        if (!dontRate && !isRated(context)) {
            // Debuggable builds skip the time checks, but not the answer flags.
            if (BrowserKt.isAppDebug(context)) {
                return true;
            }
            // Example: asked 20 days ago returns false; asked 40 days ago with first use 10 days
            // ago returns true, but with first use 3 days ago returns false.
            if (daysSinceAsk < 30) {
                return false;
            }
            if ((int) ((System.currentTimeMillis() - getFirstUseTime(context)) / DateUtils.DAY_IN_MILLIS) >= 7) {
                goodTime = true;
            }
        }
        return goodTime;
    }

    public final void resetFirstUse(Context context) {
        Intrinsics.checkNotNullParameter(context, "$this$resetFirstUse");
        getRatePrefs(context).edit().putLong("firstRun", System.currentTimeMillis()).apply();
    }

    public final void setDontAskForRating(Context context) {
        Intrinsics.checkNotNullParameter(context, "$this$setDontAskForRating");
        getRatePrefs(context).edit().putBoolean("dontRate", true).apply();
    }

    public final void setFirstUse(Context context) {
        Intrinsics.checkNotNullParameter(context, "$this$setFirstUse");
        // Writes only when no first-use time is stored, so later calls keep the first value;
        // resetFirstUse overwrites it regardless.
        if (getRatePrefs(context).getLong("firstRun", 0L) == 0L) {
            getRatePrefs(context).edit().putLong("firstRun", System.currentTimeMillis()).apply();
        }
    }

    public final void setLastAskTimeForRate(Context context) {
        Intrinsics.checkNotNullParameter(context, "$this$setLastAskTimeForRate");
        getRatePrefs(context).edit().putLong("lastAsk", System.currentTimeMillis()).apply();
    }

    public final void setRated(Context context, boolean rated) {
        Intrinsics.checkNotNullParameter(context, "$this$ratingDone");
        getRatePrefs(context).edit().putBoolean("isRated", rated).apply();
    }
}
