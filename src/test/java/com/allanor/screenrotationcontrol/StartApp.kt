/*
 * Launches HomeActivity with overlay permission granted and idles the main looper for about three
 * seconds so background work can post back. It then prints the SDK preference file.
 */
package com.allanor.screenrotationcontrol

import android.os.Looper
import com.allanor.screenrotationcontrol.activity.HomeActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

/** Starts HomeActivity in Robolectric (README). */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        ShadowSettings.setCanDrawOverlays(true)
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        repeat(30) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
        }
        println("HomeActivity started; SDK flags: ${home.getSharedPreferences("SDK", 0).all}")
    }
}
