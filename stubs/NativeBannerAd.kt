// Stand-in for the Audience Network native banner ad: it reaches no ad network and only logs its calls.
package com.facebook.ads

import android.content.Context
import android.util.Log

class NativeBannerAd(context: Context, private val placementId: String) {
    /**
     * Only logs; Audience Network would request an ad.
     */
    fun loadAd() {
        Log.i("Ads", "NativeBannerAd load $placementId")
    }

    fun destroy() {
        Log.i("Ads", "NativeBannerAd destroy $placementId")
    }
}
