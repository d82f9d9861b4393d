// Stand-in for AdMob's banner view and interstitial: it reaches no ad network and only logs its calls.
package com.google.android.gms.ads

import android.content.Context
import android.util.Log
import android.view.View

class AdView(context: Context) : View(context) {
    var adUnitId: String? = null

    /**
     * Only logs; AdMob's loadAd takes an AdRequest and fetches an ad.
     */
    fun loadAd() {
        Log.i("Ads", "AdView load $adUnitId")
    }

    fun destroy() {
        Log.i("Ads", "AdView destroy $adUnitId")
    }
}

class InterstitialAd(context: Context) {
    var adUnitId: String? = null

    fun loadAd() {
        Log.i("Ads", "InterstitialAd load $adUnitId")
    }
}
