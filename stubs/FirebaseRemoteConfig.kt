// Stand-in for Firebase Remote Config: fetch() reads a template (stubs/remote_config.json) from the
// URL in the system property "remote.config.url"; no values are built in.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject
import java.net.URL
import java.util.concurrent.Callable
import java.util.concurrent.Executors

class FirebaseRemoteConfig private constructor() {
    @Volatile private var fetched = emptyMap<String, String>()
    private var active = fetched

    /**
     * cacheExpiration is ignored, unlike Firebase, which honors it.
     */
    fun fetch(cacheExpiration: Long): Task<Void> = Tasks.call(executor, Callable<Void> {
        val parameters = JSONObject(URL(System.getProperty("remote.config.url")).readText()).getJSONObject("parameters")
        fetched = parameters.keys().asSequence().associateWith {
            parameters.getJSONObject(it).getJSONObject("defaultValue").getString("value")
        }
        null
    })

    fun activateFetched(): Boolean {
        active = fetched
        // Always true, unlike Firebase, which returns false when nothing new was fetched.
        return true
    }

    fun getBoolean(key: String): Boolean = active[key] == "true"

    companion object {
        private val instance = FirebaseRemoteConfig()
        private val executor = Executors.newSingleThreadExecutor()

        @JvmStatic
        fun getInstance() = instance
    }
}
