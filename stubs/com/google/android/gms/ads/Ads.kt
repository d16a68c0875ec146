// Stand-in for the ads SDK (com.google.android.gms.ads), an ad service that is not rebuilt here:
// only the members that ItemFragment and OptionActivity call. There is no ad server, so no ad
// ever loads: the banner stays empty and the interstitial is never ready to show.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

// a container that stays empty, so it takes no room below the list
class AdView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    fun loadAd(request: AdRequest) {}
}

class InterstitialAd(val context: Context) {
    var adUnitId: String? = null
    val isLoaded: Boolean = false

    /**
     * Skips the SDK's check: a real load throws when adUnitId is unset.
     */
    fun loadAd(request: AdRequest) {}

    fun show() {}
}
