// Stand-in for the maker's ad view (com.norrifen.ads.add), an ad service that is not rebuilt: it shows no ad
// and only keeps the lifecycle state that its screen gives it.
package com.norrifen.ads.add

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class CustomAdView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    /** "created", then "loaded", "paused", "resumed" or "destroyed" as the screen calls. */
    var state = "created"
        private set

    fun load() {
        state = "loaded"
    }

    fun pause() {
        state = "paused"
    }

    fun resume() {
        state = "resumed"
    }

    fun destroy() {
        state = "destroyed"
    }
}
