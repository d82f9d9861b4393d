/*
 * Keeps the screen in a chosen orientation by adding a zero-sized, untouchable overlay window
 * whose layout params carry screenOrientation. It also posts an ongoing notification with one
 * button per mode. A mode broadcast stores the id and locks at once, whatever the switch state.
 * The "rotation" broadcast either reapplies the stored mode or removes the overlay. The
 * notification follows the NOTIFICATION preference through a listener, so changing that value
 * anywhere shows or cancels it.
 */
package com.allanor.screenrotationcontrol.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.ActivityInfo.*
import android.graphics.PixelFormat
import android.os.Build
import android.os.IBinder
import android.support.v4.app.NotificationCompat
import android.view.View
import android.view.WindowManager
import android.view.WindowManager.LayoutParams
import android.widget.RemoteViews
import com.allanor.screenrotationcontrol.R
import com.allanor.screenrotationcontrol.util.MyPreferenceHelper

/** Locks the screen to a mode with one invisible overlay view, and shows the mode buttons. */
class ServiceRotation : Service() {
    /**
     * Set exactly while an orientation is forced: lock creates it on first use and setControl
     * removes it.
     */
    private var overlay: View? = null
    private val windowManager get() = getSystemService(WINDOW_SERVICE) as WindowManager
    private val notificationManager get() = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    private val preferences get() = MyPreferenceHelper.prefs(this)

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == "rotation") {
                setControl(intent.getStringExtra("swtRebootfromMain"))
            } else {
                // A broadcast without "id" falls back to 1, full sensor; ids must be 1 to 7, since
                // lock reads ORIENTATIONS[mode - 1].
                val mode = intent.getIntExtra("id", 1)
                // The mode is stored before locking, so a later "rotation" yes reapplies this same
                // mode.
                MyPreferenceHelper.setInt(MyPreferenceHelper.MODE, mode, context)
                lock(mode)
            }
        }
    }

    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly. Any
     * NOTIFICATION change, on or off, reruns showNotification, which posts or cancels.
     */
    private val preferenceListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == MyPreferenceHelper.NOTIFICATION) showNotification()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        val filter = IntentFilter("rotation")
        // One receiver handles "rotation" plus all seven mode actions; onReceive tells them apart
        // by action.
        ACTIONS.forEach { filter.addAction(it) }
        registerReceiver(receiver, filter)
        preferences.registerOnSharedPreferenceChangeListener(preferenceListener)
        // A "rotation" broadcast sent before the service existed is lost.
        setControl(MyPreferenceHelper.getString(MyPreferenceHelper.REBOOT, this))
        showNotification()
    }

    override fun onDestroy() {
        unregisterReceiver(receiver)
        preferences.unregisterOnSharedPreferenceChangeListener(preferenceListener)
        // Any value but "yes" removes the overlay, giving rotation back to the system.
        setControl("no")
        notificationManager.cancel(NOTIFICATION_ID)
        super.onDestroy()
    }

    /** "yes" applies the stored mode (auto when none); else rotation is given back. */
    private fun setControl(value: String?) {
        if (value == "yes") {
            // coerceAtLeast(1) turns the default 0 of a never-stored mode into 1. For example, a
            // fresh install with REBOOT yes locks ORIENTATIONS[0], full sensor.
            lock(MyPreferenceHelper.getInt(MyPreferenceHelper.MODE, this).coerceAtLeast(1))
        } else if (overlay != null) {
            windowManager.removeView(overlay)
            overlay = null
        }
    }

    private fun lock(mode: Int) {
        // Android O and later require TYPE_APPLICATION_OVERLAY for app overlay windows, and
        // TYPE_PHONE serves older versions; both need the draw-over-apps permission.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) LayoutParams.TYPE_APPLICATION_OVERLAY else LayoutParams.TYPE_PHONE
        // A 0x0 window that takes no focus or touch leaves all input to the apps below; only its
        // screenOrientation has an effect.
        val params = LayoutParams(0, 0, type, LayoutParams.FLAG_NOT_FOCUSABLE or LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSLUCENT)
        params.screenOrientation = ORIENTATIONS[mode - 1]
        // Adding an already added view throws, so later locks update the existing window's params
        // instead.
        if (overlay == null) {
            overlay = View(this)
            windowManager.addView(overlay, params)
        } else {
            windowManager.updateViewLayout(overlay, params)
        }
    }

    private fun showNotification() {
        // Only the value 1 shows the notification; the default 0, or anything else, cancels it.
        if (MyPreferenceHelper.getInt(MyPreferenceHelper.NOTIFICATION, this) != 1) {
            notificationManager.cancel(NOTIFICATION_ID)
            return
        }
        // Creating a channel that already exists does not duplicate it, so this can run on every
        // call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                    NotificationChannel(CHANNEL, "Rotation control", NotificationManager.IMPORTANCE_LOW))
        }
        // The same broadcasts, request codes and "id" extras as HomeActivity.notificationBtn().
        val views = RemoteViews(packageName, R.layout.notification_layout)
        for (i in ACTIONS.indices) {
            // FLAG_UPDATE_CURRENT refreshes the extras of a matching existing PendingIntent.
            // Example: i = 1 wires notiPM to button_PM with id 2.
            views.setOnClickPendingIntent(BUTTONS[i], PendingIntent.getBroadcast(applicationContext, i + 1,
                    Intent(ACTIONS[i]).putExtra("id", i + 1), PendingIntent.FLAG_UPDATE_CURRENT))
        }
        // The fixed NOTIFICATION_ID makes each call replace the earlier notification; setOngoing
        // keeps it from being swiped away.
        notificationManager.notify(NOTIFICATION_ID, NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_menu_rotate)
                .setCustomContentView(views)
                .setOngoing(true)
                .build())
    }

    companion object {
        /** Mode n is sent as ACTIONS[n - 1], extra "id" n. */
        val ACTIONS = arrayOf("button_ARM", "button_PM", "button_PRM", "button_PS", "button_LM", "button_LRM", "button_LS")
        /**
         * BUTTONS and ORIENTATIONS are indexed like ACTIONS, so entry i of each belongs to mode i
         * + 1; the three arrays must keep the same length and order.
         */
        private val BUTTONS = intArrayOf(R.id.notiAuto, R.id.notiPM, R.id.notiPRM, R.id.notiPS,
                R.id.notiLM, R.id.notiLRM, R.id.notiLS)
        /**
         * Example: mode 3 uses ORIENTATIONS[2], reverse portrait.
         */
        private val ORIENTATIONS = intArrayOf(SCREEN_ORIENTATION_FULL_SENSOR, SCREEN_ORIENTATION_PORTRAIT,
                SCREEN_ORIENTATION_REVERSE_PORTRAIT, SCREEN_ORIENTATION_SENSOR_PORTRAIT, SCREEN_ORIENTATION_LANDSCAPE,
                SCREEN_ORIENTATION_REVERSE_LANDSCAPE, SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
        private const val CHANNEL = "rotation"
        /**
         * cancel and notify must use this same id.
         */
        private const val NOTIFICATION_ID = 1
    }
}
