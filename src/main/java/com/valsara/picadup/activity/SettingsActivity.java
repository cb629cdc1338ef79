/*
 * Hosts the preference screens and lets only one instance be active at a time, using a one-permit
 * semaphore shared by all instances. Each resume tries to take the permit, and a resume that fails
 * finishes the screen. Each pause finishes the screen and gives the permit back if it was held.
 * Nested preference screens open as new fragments on the back stack.
 */
package com.valsara.picadup.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceScreen;

import com.valsara.picadup.R;

import java.util.HashMap;

import kotlinx.coroutines.sync.Semaphore;
import kotlinx.coroutines.sync.SemaphoreKt;

public final class SettingsActivity extends androidx.appcompat.app.AppCompatActivity {

    /**
     * One permit with none taken at the start, created in the static block below.
     */
    private static final Semaphore gate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
    }

    /**
     * Whether this screen holds the permit; only the holder hands it back.
     */
    private boolean holdsGate;

    @Override
    protected void onPause() {
        this.finish();
        if (holdsGate)
            gate.release();
        // The flag is reset after release, so a repeated pause cannot release the permit a second
        // time.
        holdsGate = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // tryAcquire does not wait; if another instance holds the permit, this one closes at once.
        holdsGate = gate.tryAcquire();
        if (!holdsGate)
            this.finish();
    }

    public static final class SettingsFragment extends androidx.preference.PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // A root key from the arguments, set when opening a nested screen, takes priority over
            // the one passed in.
            if (getArguments() != null) {
                String key = "rootKey";
                setPreferencesFromResource(R.xml.preferences, getArguments().getString(key));
            } else {
                setPreferencesFromResource(R.xml.preferences, rootKey);
            }
        }

        @Override
        public void onNavigateToScreen(PreferenceScreen screen) {
            SettingsFragment fragment = new SettingsFragment();
            Bundle args = new Bundle();
            // Must match the key read back in onCreatePreferences, or the nested screen falls back
            // to the default root.
            String key = "rootKey";
            String root = screen.getKey();
            args.putString(key, root);
            fragment.setArguments(args);

            FragmentTransaction fragmentTransaction = this.getParentFragmentManager().beginTransaction();
            fragmentTransaction.replace(this.getId(), fragment);
            // Added to the back stack so that Back returns to the parent screen.
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }

        public void clearViewCache() {
            if (viewCache != null)
                viewCache.clear();
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            clearViewCache();
        }

        private HashMap viewCache;
    }

    static {
        gate = SemaphoreKt.Semaphore(1, 0);
    }
}
