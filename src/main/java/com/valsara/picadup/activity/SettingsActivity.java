package com.valsara.picadup.activity;

import android.os.Bundle;

import androidx.fragment.app.x;
import androidx.preference.PreferenceScreen;

import com.valsara.picadup.R;

import java.util.HashMap;

import kotlinx.coroutines.sync.Semaphore;
import kotlinx.coroutines.sync.SemaphoreKt;

public final class SettingsActivity extends androidx.appcompat.app.e {

    /**
     * A single permit shared by every instance, so only one settings screen at a time gets past
     * onResume.
     */
    private static final Semaphore gate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        v().m().o(android.R.id.content, new SettingsFragment()).h();
    }

    @Override
    protected void onPause() {
        this.finish();
        // Each pause finishes the screen and hands the permit back, so settings never resume from
        // the background.
        gate.release();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without the permit, this instance closes at once.
        if (!gate.tryAcquire())
            this.finish();
    }

    public static final class SettingsFragment extends androidx.preference.g {
        @Override
        public void Z1(Bundle p1, String p2) {
            if (u() != null) {
                String key = "rootKey";
                h2(R.xml.preferences, u().getString(key));
            } else {
                h2(R.xml.preferences, p2);
            }
        }

        @Override
        public void c(PreferenceScreen screen) {
            SettingsFragment fragment = new SettingsFragment();
            Bundle args = new Bundle();
            // Must match the key read back in Z1, or the nested screen falls back to the default
            // root.
            String key = "rootKey";
            String root = screen.o();
            args.putString(key, root);
            fragment.z1(args);

            x fragmentTransaction = this.K().m();
            fragmentTransaction.o(this.D(), fragment);
            fragmentTransaction.g((String) null);
            fragmentTransaction.h();
        }

        public void clearViewCache() {
            if (viewCache != null)
                viewCache.clear();
        }

        @Override
        public void x0() {
            super.x0();
            clearViewCache();
        }

        private HashMap viewCache;
    }

    static {
        gate = SemaphoreKt.Semaphore(1, 0);
    }
}
