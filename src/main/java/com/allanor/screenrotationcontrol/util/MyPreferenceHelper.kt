/*
 * Wraps one private SharedPreferences file for the app's three keys. Missing strings read as null
 * and missing ints as 0. Writes use apply, so they are visible at once and reach disk later.
 */
package com.allanor.screenrotationcontrol.util

import android.content.Context
import android.content.SharedPreferences

object MyPreferenceHelper {
    private const val FILE = "MyPreference"
    const val REBOOT = "REBOOT"
    const val NOTIFICATION = "NOTIFICATION"
    const val MODE = "MODE"

    fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun getString(key: String, context: Context): String? = prefs(context).getString(key, null)

    fun setString(context: Context, key: String, value: String) = prefs(context).edit().putString(key, value).apply()

    fun getInt(key: String, context: Context): Int = prefs(context).getInt(key, 0)

    fun setInt(key: String, value: Int, context: Context) = prefs(context).edit().putInt(key, value).apply()
}
