package com.allanor.screenrotationcontrol

import android.app.Activity
import android.view.ViewGroup
import com.facebook.ads.NativeBannerAd
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class AdsManager {
    companion object {
        class NativeBannerAdResult(val facebook: NativeBannerAd, val admob: AdView)

        /** The lookup base URL is the system property "ip.lookup.url"; runs and tests point it at this machine. */
        fun IpApi(): IpNetwork = Retrofit.Builder()
                .baseUrl(System.getProperty("ip.lookup.url", "https://pro.ip-api.com/"))
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(IpNetwork::class.java)

        fun initFrequencyAds(activity: Activity) {
            val interstitial = InterstitialAd(activity)
            interstitial.adUnitId = "YOUR_ADMOB_INTERSTITIAL_ID"
            interstitial.loadAd(AdRequest.Builder().build())
        }

        fun loadNativeAds120(activity: Activity, container: ViewGroup, facebookPlacementId: String, admobAdUnitId: String): NativeBannerAdResult {
            val facebook = NativeBannerAd(activity, facebookPlacementId)
            val admob = AdView(activity)
            admob.adUnitId = admobAdUnitId
            container.addView(admob)
            facebook.loadAd()
            admob.loadAd(AdRequest.Builder().build())
            return NativeBannerAdResult(facebook, admob)
        }
    }
}
