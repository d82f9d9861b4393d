/*
 * Runs the app under Robolectric, with a MockWebServer serving the IP lookup and remote config,
 * and with the ad classes logging under the "Ads" tag. Each test builds HomeActivity through
 * helpers, then drives switches, notification buttons, list rows or broadcasts. It then checks
 * stored preferences, sent broadcasts and the overlay orientations held by the window manager.
 * Broadcast delivery is queued on the main looper, so tests call idle before checking the effects.
 */
package com.allanor.screenrotationcontrol

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ActivityInfo.*
import android.os.Looper
import android.provider.Settings
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.*
import com.allanor.screenrotationcontrol.activity.*
import com.allanor.screenrotationcontrol.service.ServiceRotation
import com.allanor.screenrotationcontrol.util.MyPreferenceHelper
import okhttp3.mockwebserver.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.*
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()

    @Before
    fun lookupAtThisMachine() {
        // These properties point AdsManager.ipApi and the remote config fetch at the local server.
        // Both read them when called, so setting them before HomeActivity starts is enough.
        System.setProperty("ip.lookup.url", server.url("/").toString())
        System.setProperty("remote.config.url", server.url("/config").toString())
        System.setProperty("java.vm.name", "Dalvik")
        // Permission is granted by default, so HomeActivity starts the service instead of asking
        // for it.
        ShadowSettings.setCanDrawOverlays(true)
    }

    /**
     * Runs everything queued on the main looper, including delivered broadcasts and posted
     * callbacks.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun <T : View> Activity.v(id: Int) = findViewById<T>(id)

    private fun home(reboot: String? = null): HomeActivity {
        if (reboot != null) MyPreferenceHelper.setString(app, MyPreferenceHelper.REBOOT, reboot)
        return Robolectric.buildActivity(HomeActivity::class.java).setup().get()
    }

    /**
     * Takes the next started-service intent, which HomeActivity queues when it has overlay
     * permission, and runs only onCreate.
     */
    private fun service() = Robolectric.buildService(ServiceRotation::class.java, shadowOf(app).nextStartedService).create()

    /**
     * Lists the screenOrientation of each TYPE_APPLICATION_OVERLAY window, so the activity's own
     * window is skipped. This assumes an SDK of O or later, where lock uses that type.
     */
    private fun overlays() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views
            .map { it.layoutParams as WindowManager.LayoutParams }
            .filter { it.type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }.map { it.screenOrientation }

    /**
     * Messages logged under the Ads tag, in order.
     */
    private fun ads() = ShadowLog.getLogsForTag("Ads").map { it.msg }

    @Test
    fun asksForOverlayPermissionUntilGranted() {
        ShadowSettings.setCanDrawOverlays(false)
        val activity = home()
        // A denied result must bring a repeated request and no service; only the second result,
        // with permission granted, starts the service.
        for (granted in listOf(false, true)) {
            val request = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION to 1234, request.intent.action to request.requestCode)
            assertNull(shadowOf(app).nextStartedService)
            ShadowSettings.setCanDrawOverlays(granted)
            shadowOf(activity).receiveResult(request.intent, 0, null)
        }
        assertNotNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun restoresSettingsAndResendsRotation() {
        // Both a missing REBOOT and "no" leave the switch off and the settings section hidden.
        for (reboot in listOf(null, "no")) {
            val activity = home(reboot)
            assertFalse(activity.v<Switch>(R.id.swtReboot).isChecked)
            assertEquals(View.GONE, activity.v<View>(R.id.linearSetting).visibility)
        }
        MyPreferenceHelper.setInt(MyPreferenceHelper.NOTIFICATION, 1, app)
        // With REBOOT yes and NOTIFICATION 1, startup checks all three switches, shows the
        // settings and rebroadcasts "rotation" with yes.
        val activity = home("yes")
        for (id in listOf(R.id.swtReboot, R.id.swtRotationControl, R.id.swtDisplayNotification)) {
            assertTrue(activity.v<Switch>(id).isChecked)
        }
        assertEquals(View.VISIBLE, activity.v<View>(R.id.linearSetting).visibility)
        assertEquals("yes", shadowOf(app).broadcastIntents.last().getStringExtra("swtRebootfromMain"))
    }

    @Test
    fun switchesStoreAndBroadcast() {
        val activity = home()
        // Toggling rotation control on and then off shows and hides the settings section and swaps
        // tvCheck's text.
        for ((checked, text) in listOf(true to "Turn on", false to "Turn off")) {
            activity.v<Switch>(R.id.swtRotationControl).isChecked = checked
            assertEquals(checked, activity.v<View>(R.id.linearSetting).isShown)
            assertEquals(text, activity.v<TextView>(R.id.tvCheck).text)
        }
        activity.v<Switch>(R.id.swtReboot).isChecked = true
        assertEquals("yes", MyPreferenceHelper.getString(MyPreferenceHelper.REBOOT, app))
        assertEquals("rotation", shadowOf(app).broadcastIntents.last().action)
        activity.v<Switch>(R.id.swtDisplayNotification).isChecked = true
        assertEquals(1, MyPreferenceHelper.getInt(MyPreferenceHelper.NOTIFICATION, app))
    }

    @Test
    fun serviceLocksFollowsRotationAndNotification() {
        home("no")
        val service = service()
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Turning NOTIFICATION on after the service exists reaches showNotification through the
        // preference listener, so exactly one notification holds the buttons.
        MyPreferenceHelper.setInt(MyPreferenceHelper.NOTIFICATION, 1, app)
        // The RemoteViews are inflated so their buttons can be clicked like ordinary views.
        val buttons = manager.allNotifications.single().contentView.apply(app, null)
        // Button i must store mode i + 1. After the third click, exactly one overlay holds reverse
        // portrait, showing that lock updates rather than adds.
        listOf(R.id.notiAuto, R.id.notiPM, R.id.notiPRM, R.id.notiPS, R.id.notiLM, R.id.notiLRM, R.id.notiLS).forEachIndexed { i, id ->
            buttons.findViewById<View>(id).performClick()
            idle()
            assertEquals(i + 1, MyPreferenceHelper.getInt(MyPreferenceHelper.MODE, app))
            if (id == R.id.notiPRM) assertEquals(listOf(SCREEN_ORIENTATION_REVERSE_PORTRAIT), overlays())
        }
        // After seven clicks the stored mode is 7, so "no" removes the overlay and "yes" reapplies
        // sensor landscape.
        for ((value, orientations) in listOf("no" to listOf(), "yes" to listOf(SCREEN_ORIENTATION_SENSOR_LANDSCAPE))) {
            app.sendBroadcast(Intent("rotation").putExtra("swtRebootfromMain", value))
            idle()
            assertEquals(orientations, overlays())
        }
        // Turning the preference off cancels the notification through the same listener.
        MyPreferenceHelper.setInt(MyPreferenceHelper.NOTIFICATION, 0, app)
        assertEquals(0, manager.size())
        service.destroy()
        assertEquals(listOf<Int>(), overlays())
    }

    @Test
    fun rotationModeScreenSelectsMode() {
        // REBOOT yes with no stored MODE locks mode 1, full sensor, through coerceAtLeast.
        val activity = home("yes")
        service()
        assertEquals(listOf(SCREEN_ORIENTATION_FULL_SENSOR), overlays())
        val row = activity.v<View>(R.id.linearRotationMode)
        // A press colors txtSelectRotation with textColor; the release then opens
        // RotationModeActivity.
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        assertEquals(activity.getColor(R.color.textColor), activity.v<TextView>(R.id.txtSelectRotation).currentTextColor)
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        val modes = Robolectric.buildActivity(RotationModeActivity::class.java, shadowOf(activity).nextStartedActivity).setup()
        val list = modes.get().v<RecyclerView>(R.id.recyclerView)
        // A manual layout makes RecyclerView create all seven rows in a list 3000 pixels high.
        list.layout(0, 0, 1000, 3000)
        assertEquals(7, list.childCount)
        assertEquals("Landscape", list.getChildAt(4).findViewById<TextView>(R.id.txt1).text)
        // Row 4 is Landscape, so the click must send button_LM with id 5, and the running service
        // then locks landscape.
        list.getChildAt(4).performClick()
        idle()
        val sent = shadowOf(app).broadcastIntents.last()
        assertEquals("button_LM" to 5, sent.action to sent.getIntExtra("id", 0))
        assertEquals(listOf(SCREEN_ORIENTATION_LANDSCAPE), overlays())
    }

    /**
     * Queues the replies and starts HomeActivity, then waits about five seconds, idling every 100
     * ms so the background lookups can finish and post back. It returns whatever was stored in the
     * SDK preference file.
     */
    private fun countryCheck(vararg replies: MockResponse): Map<String, *> {
        replies.forEach { server.enqueue(it) }
        home()
        repeat(50) {
            Thread.sleep(100)
            idle()
        }
        return app.getSharedPreferences("SDK", 0).all
    }

    @Test
    fun countryCheckCopiesRemoteFlags() {
        // A country other than VN must lead to the remote config fetch, whose flags are copied
        // into SDK, and to the interstitial load.
        val flags = countryCheck(MockResponse().setBody("""{"countryCode": "US"}"""),
                MockResponse().setBody(File("stubs/remote_config.json").readText()))
        assertEquals(mapOf("enabled_popup" to true, "enabled_richadx" to false, "enabled_appota" to true), flags)
        assertTrue("InterstitialAd load YOUR_ADMOB_INTERSTITIAL_ID" in ads())
    }

    @Test
    fun countryCheckChangesNothingForVietnamOrFailure() {
        // A VN reply, a server error, a reply without countryCode and an unreachable server must
        // each leave SDK empty and load no interstitial.
        assertEquals(mapOf<String, Any>(), countryCheck(MockResponse().setBody("""{"countryCode": "VN"}""")))
        assertEquals(mapOf<String, Any>(), countryCheck(MockResponse().setResponseCode(500)))
        assertEquals(mapOf<String, Any>(), countryCheck(MockResponse().setBody("{}")))
        server.shutdown()
        assertEquals(mapOf<String, Any>(), countryCheck())
        assertFalse(ads().any { it.startsWith("InterstitialAd") })
    }

    @Test
    fun nativeBannerIsShownAndDestroyed() {
        // The AdMob view must be the banner container's first child, and destroying the activity
        // must log destroy for both ads.
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        assertTrue(controller.get().v<RelativeLayout>(R.id.nativeBannerMain).getChildAt(0) is com.google.android.gms.ads.AdView)
        controller.destroy()
        assertTrue(ads().containsAll(listOf("NativeBannerAd destroy YOUR_FACEBOOK_PLACEMENT_ID", "AdView destroy YOUR_ADMOB_AD_UNIT_ID")))
    }
}
