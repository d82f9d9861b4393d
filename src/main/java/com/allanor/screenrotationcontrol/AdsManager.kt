/*
 * Builds the Retrofit client for the IP lookup service and starts ad loads. The interstitial gets
 * a fixed unit ID and is not returned. The native banner pair puts its AdMob view into the given
 * container, while the Facebook ad gets no view here. Both ad objects go back to the caller in a
 * NativeBannerAdResult.
 */
package com.allanor.screenrotationcontrol

import android.app.Activity
import android.view.ViewGroup
import com.facebook.ads.NativeBannerAd
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class AdsManager {
    class NativeBannerAdResult(val facebook: NativeBannerAd, val admob: AdView)

    companion object {
        /** The base URL is the setting "ip.lookup.url". */
        fun ipApi(): IpNetwork = Retrofit.Builder()
                .baseUrl(System.getProperty("ip.lookup.url", "https://pro.ip-api.com/"))
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(IpNetwork::class.java)

        fun initFrequencyAds(activity: Activity) {
            val interstitial = InterstitialAd(activity)
            interstitial.adUnitId = "YOUR_ADMOB_INTERSTITIAL_ID"
            interstitial.loadAd()
        }

        fun loadNativeAds120(activity: Activity, container: ViewGroup, facebookPlacementId: String, admobAdUnitId: String): NativeBannerAdResult {
            val facebook = NativeBannerAd(activity, facebookPlacementId)
            val admob = AdView(activity)
            admob.adUnitId = admobAdUnitId
            container.addView(admob)
            facebook.loadAd()
            admob.loadAd()
            return NativeBannerAdResult(facebook, admob)
        }
    }
}
