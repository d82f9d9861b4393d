/*
 * Main screen of the app. It starts ServiceRotation once the app is allowed to draw over other
 * apps, restores and wires the setting switches through MyPreferenceHelper, and sends the reboot
 * choice as a "rotation" broadcast. Separately, checkIp looks up the device's country and, unless
 * the code is "vn", sets up ad frequency and copies three Remote Config flags into the "SDK"
 * shared preferences. onCreate and onActivityResult keep reopening the overlay-permission screen
 * with request code 1234 and call initView only once permission is granted. initView also builds
 * the notification RemoteViews and loads a native banner, which onDestroy releases.
 */
package com.allanor.screenrotationcontrol.activity

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.support.annotation.RequiresApi
import android.support.v7.app.AppCompatActivity
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.RemoteViews
import android.widget.Switch
import android.widget.TextView

import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.allanor.screenrotationcontrol.AdsManager
import com.allanor.screenrotationcontrol.IpNetwork
import com.allanor.screenrotationcontrol.R
import com.allanor.screenrotationcontrol.service.ServiceRotation
import com.allanor.screenrotationcontrol.util.MyPreferenceHelper

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class HomeActivity : AppCompatActivity() {
    /**
     * Assigned by notificationBtn; this class only attaches click intents to it and never posts
     * it.
     */
    var layout: RemoteViews? = null
    /**
     * Stays null until initView runs, so onDestroy skips ad cleanup when overlay permission was
     * never granted.
     */
    private var nativeBannerAd: AdsManager.NativeBannerAdResult? = null
    var mFirebaseRemoteConfig: FirebaseRemoteConfig? = null
    /**
     * Runs asynchronously through Retrofit and reports its result in the callbacks. An
     * unsuccessful response, a missing body or country code, or a network failure all leave ads
     * and Remote Config untouched.
     */
    fun checkIp() {
        AdsManager.ipApi().lookup("json?key=YOUR_API_KEY").enqueue(object : Callback<IpNetwork.IpApi> {
            override fun onResponse(call: Call<IpNetwork.IpApi>?, response: Response<IpNetwork.IpApi>?) {
                if (response!!.isSuccessful) {
                    // The elvis return leaves onResponse when either the body or its countryCode
                    // is null.
                    val countryRegion = response.body()?.countryCode ?: return
                    // The code is lowercased first, so both "VN" and "vn" skip the ad setup.
                    if (countryRegion.toLowerCase() != "vn") {
                        AdsManager.initFrequencyAds(this@HomeActivity)
                        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
                        // Passing 0 as the cache expiration forces a fresh fetch every time. The
                        // listener is bound to the activity, so it is dropped if the activity
                        // stops before the fetch completes.
                        mFirebaseRemoteConfig!!.fetch(0).addOnCompleteListener(this@HomeActivity, OnCompleteListener { task ->
                            if (task.isSuccessful) {
                                // When the task is complete, you can get the Remote Config parameters
                                mFirebaseRemoteConfig!!.activateFetched()
                                // Values are activated before being read, then written under the
                                // same key names with apply, so the preference write finishes
                                // asynchronously.
                                val sp = getSharedPreferences(
                                        "SDK", Context.MODE_PRIVATE
                                )
                                        sp.edit().putBoolean("enabled_popup", mFirebaseRemoteConfig!!.getBoolean("enabled_popup"))
                                        .putBoolean("enabled_richadx", mFirebaseRemoteConfig!!.getBoolean("enabled_richadx"))
                                        .putBoolean("enabled_appota", mFirebaseRemoteConfig!!.getBoolean("enabled_appota"))
                                        .apply()
                            }
                        })
                    }
                }
            }

            // Failures are ignored and the lookup is not retried until the next onCreate.
            override fun onFailure(call: Call<IpNetwork.IpApi>?, t: Throwable?) {

            }
        })
    }

    /**
     * Lollipop is required by the backgroundTintList calls in the rotation-mode touch listener set
     * up by initView.
     */
    @SuppressLint("ResourceAsColor")
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Runs before the permission check, so ad and config setup never waits for overlay
        // permission.
        checkIp()
        // Below Marshmallow overlay permission is granted at install, so initView runs directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // android m+
            if (!Settings.canDrawOverlays(this)) {
                // The result comes back to onActivityResult under the same request code 1234.
                startActivityForResult(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + packageName)), 1234)
            } else {
                initView()
            }
        } else { // android lower m

            initView()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // While permission is still missing, the settings screen is opened again, so initView runs
        // only after a grant. For example, two refusals show the screen three times in total.
        if (requestCode == 1234) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // android m+
                if (!Settings.canDrawOverlays(this)) {
                    startActivityForResult(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + packageName)), 1234)
                } else {
                    initView()
                }
            }
        }
    }

    private fun initView() {
        startService(Intent(this, ServiceRotation::class.java))
        // A stored "yes" checks the reboot and rotation-control switches, shows the settings panel
        // and restores the notification switch from NOTIFICATION == 1. A null or any other value
        // hides the panel. States are set before any listener is attached, so restoring them does
        // not trigger the write-back listeners.
        if (MyPreferenceHelper.getString(MyPreferenceHelper.REBOOT, this@HomeActivity) != null) {
            if (MyPreferenceHelper.getString(MyPreferenceHelper.REBOOT, this@HomeActivity)!!.equals("yes")) {
                findViewById<Switch>(R.id.swtReboot).isChecked = true
                findViewById<LinearLayout>(R.id.linearSetting).visibility = View.VISIBLE
                findViewById<Switch>(R.id.swtRotationControl).isChecked = true
                findViewById<Switch>(R.id.swtDisplayNotification).isChecked = MyPreferenceHelper.getInt(MyPreferenceHelper.NOTIFICATION, this@HomeActivity) == 1
            } else {
                findViewById<Switch>(R.id.swtReboot).isChecked = false
                findViewById<LinearLayout>(R.id.linearSetting).visibility = View.GONE
            }
        } else {
            findViewById<Switch>(R.id.swtReboot).isChecked = false
            findViewById<LinearLayout>(R.id.linearSetting).visibility = View.GONE
        }
        // Re-sends the stored reboot choice and makes sure the service is running.
        setReboot()
        // Only toggles panel visibility and the label text; this switch's own state is not written
        // to preferences.
        findViewById<Switch>(R.id.swtRotationControl).setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                findViewById<LinearLayout>(R.id.linearSetting).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvCheck).text = "Turn on"
            } else {
                findViewById<LinearLayout>(R.id.linearSetting).visibility = View.GONE
                findViewById<TextView>(R.id.tvCheck).text = "Turn off"
            }
        }
        notificationBtn()
        findViewById<Switch>(R.id.swtDisplayNotification).setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                // NOTIFICATION holds 1 or 0. Enabling also starts the service if it is not
                // running, while disabling only stores 0.
                MyPreferenceHelper.setInt(MyPreferenceHelper.NOTIFICATION, 1, this)
                if (!isMyServiceRunning(ServiceRotation::class.java)) {
                    val intent = Intent(this, ServiceRotation::class.java)
                    startService(intent)
                }
            } else {
                MyPreferenceHelper.setInt(MyPreferenceHelper.NOTIFICATION, 0, this)
            }
        }
        // Each toggle stores REBOOT and broadcasts "rotation" with extra "swtRebootfromMain" set
        // to the same "yes" or "no".
        findViewById<Switch>(R.id.swtReboot).setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                val intent = Intent("rotation")
                intent.putExtra("swtRebootfromMain", "yes")
                MyPreferenceHelper.setString(this, MyPreferenceHelper.REBOOT, "yes")
                sendBroadcast(intent)
            } else {
                val intent = Intent("rotation")
                intent.putExtra("swtRebootfromMain", "no")
                MyPreferenceHelper.setString(this, MyPreferenceHelper.REBOOT, "no")
                sendBroadcast(intent)
            }
        }
        try {
            // ACTION_DOWN highlights the row and ACTION_UP restores its colors and opens
            // RotationModeActivity. Other actions, such as moves or a cancel, change nothing.
            findViewById<LinearLayout>(R.id.linearRotationMode).setOnTouchListener { v, event ->
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        findViewById<TextView>(R.id.txtSelectRotation).setTextColor(resources.getColor(R.color.textColor))
                        findViewById<LinearLayout>(R.id.linearRotationMode).setBackgroundResource(R.drawable.radius_linear_click)
                        findViewById<ImageView>(R.id.imgNext).backgroundTintList = resources.getColorStateList(R.color.textColor)
                    }
                    MotionEvent.ACTION_UP -> {
                        findViewById<TextView>(R.id.txtSelectRotation).setTextColor(resources.getColor(R.color.textColorBlack))
                        findViewById<LinearLayout>(R.id.linearRotationMode).setBackgroundResource(R.drawable.radius_linear)
                        findViewById<ImageView>(R.id.imgNext).backgroundTintList = resources.getColorStateList(R.color.textColorBlack)
                        val intent = Intent(this@HomeActivity, RotationModeActivity::class.java)
                        startActivity(intent)
                    }
                }
                // Consuming every event keeps the gesture's later events, including ACTION_UP,
                // coming to this listener.
                return@setOnTouchListener true
            }
        } catch (e: NoSuchMethodError) {
            e.localizedMessage
        }


        // The returned pair of ad handles is kept so onDestroy can destroy both.
        nativeBannerAd = AdsManager.loadNativeAds120(this@HomeActivity, findViewById<RelativeLayout>(R.id.nativeBannerMain), "YOUR_FACEBOOK_PLACEMENT_ID", "YOUR_ADMOB_AD_UNIT_ID")
    }

    override fun onDestroy() {
        super.onDestroy()
        // Both the Facebook and the AdMob ad are destroyed, because either may have been loaded.
        if (nativeBannerAd != null) {
            nativeBannerAd!!.facebook.destroy()
            nativeBannerAd!!.admob.destroy()
        }
    }


    /**
     * Builds one broadcast intent per notification button, each with a distinct "button_" action
     * and an id extra from 1 to 7. Every PendingIntent uses that same number as its request code.
     * FLAG_UPDATE_CURRENT replaces the extras of an already existing matching PendingIntent rather
     * than keeping the old ones.
     */
    private fun notificationBtn() {
        val buttonARM = Intent("button_ARM")
        val buttonPM = Intent("button_PM")
        val buttonPRM = Intent("button_PRM")
        val buttonPS = Intent("button_PS")
        val buttonLM = Intent("button_LM")
        val buttonLRM = Intent("button_LRM")
        val buttonLS = Intent("button_LS")
        buttonARM.putExtra("id", 1)
        buttonPM.putExtra("id", 2)
        buttonPRM.putExtra("id", 3)
        buttonPS.putExtra("id", 4)
        buttonLM.putExtra("id", 5)
        buttonLRM.putExtra("id", 6)
        buttonLS.putExtra("id", 7)
        val buttonARM1 = PendingIntent.getBroadcast(applicationContext, 1, buttonARM, PendingIntent.FLAG_UPDATE_CURRENT)
        val buttonPM1 = PendingIntent.getBroadcast(applicationContext, 2, buttonPM, PendingIntent.FLAG_UPDATE_CURRENT)
        val buttonPRM1 = PendingIntent.getBroadcast(applicationContext, 3, buttonPRM, PendingIntent.FLAG_UPDATE_CURRENT)
        val buttonPS1 = PendingIntent.getBroadcast(applicationContext, 4, buttonPS, PendingIntent.FLAG_UPDATE_CURRENT)
        val buttonLM1 = PendingIntent.getBroadcast(applicationContext, 5, buttonLM, PendingIntent.FLAG_UPDATE_CURRENT)
        val buttonLRM1 = PendingIntent.getBroadcast(applicationContext, 6, buttonLRM, PendingIntent.FLAG_UPDATE_CURRENT)
        val buttonLS1 = PendingIntent.getBroadcast(applicationContext, 7, buttonLS, PendingIntent.FLAG_UPDATE_CURRENT)
        //set views
        layout = RemoteViews(packageName, R.layout.notification_layout)
        // Maps each view id in the notification layout to its broadcast; for example, tapping
        // notiAuto sends "button_ARM" with id 1.
        layout!!.setOnClickPendingIntent(R.id.notiAuto, buttonARM1)
        layout!!.setOnClickPendingIntent(R.id.notiPM, buttonPM1)
        layout!!.setOnClickPendingIntent(R.id.notiPRM, buttonPRM1)
        layout!!.setOnClickPendingIntent(R.id.notiPS, buttonPS1)
        layout!!.setOnClickPendingIntent(R.id.notiLM, buttonLM1)
        layout!!.setOnClickPendingIntent(R.id.notiLRM, buttonLRM1)
        layout!!.setOnClickPendingIntent(R.id.notiLS, buttonLS1)
    }

    /**
     * Compares the class name against every service returned by getRunningServices; Int.MAX_VALUE
     * means the list is not capped. On newer Android versions that list covers only this app's own
     * services, which is enough for this check.
     */
    private fun isMyServiceRunning(serviceClass: Class<*>): Boolean {
        val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (service in manager.getRunningServices(Int.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }

    private fun setReboot() {
        // Does nothing until a reboot choice has been stored, so a first launch sends no
        // broadcast.
        if (MyPreferenceHelper.getString(MyPreferenceHelper.REBOOT, this) != null) {
            val intent = Intent("rotation")
            intent.putExtra("swtRebootfromMain", MyPreferenceHelper.getString(MyPreferenceHelper.REBOOT, this))
            sendBroadcast(intent)
            if (!isMyServiceRunning(ServiceRotation::class.java)) {
                val intentService = Intent(this, ServiceRotation::class.java)
                startService(intentService)
            }
        }
    }
}
