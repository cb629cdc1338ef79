/*
 * Base activity that ties one ad view to the lifecycle: a subclass calls initAdView after setting
 * its layout, which loads the view once. It is then paused in onPause, resumed in onResume and
 * destroyed in onDestroy. Each step is skipped while no ad view was found.
 */
package app.ads;

import androidx.appcompat.app.AppCompatActivity;

import app.resids.AdResIds;

import com.norrifen.ads.add.CustomAdView;

public abstract class AdBaseActivity extends AppCompatActivity {
    private CustomAdView adView;

    protected final void initAdView() {
        // Null when the current layout has no view with this id.
        CustomAdView adView = (CustomAdView) findViewById(AdResIds.adViewId);
        this.adView = adView;
        if (adView != null) {
            adView.load();
        }
    }

    protected void pauseAd() {
        CustomAdView customAdView = this.adView;
        if (customAdView != null) {
            customAdView.pause();
        }
    }

    protected void resumeAd() {
        CustomAdView customAdView = this.adView;
        if (customAdView != null) {
            customAdView.resume();
        }
    }

    @Override
    protected void onDestroy() {
        CustomAdView customAdView = this.adView;
        if (customAdView != null) {
            customAdView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        pauseAd();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumeAd();
    }
}
