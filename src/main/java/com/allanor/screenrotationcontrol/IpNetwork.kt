/*
 * Retrofit GET to a full URL supplied by the caller, keeping only the JSON countryCode field.
 */
package com.allanor.screenrotationcontrol

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Url

interface IpNetwork {
    @GET
    fun lookup(@Url url: String): Call<IpApi>

    class IpApi : Serializable {
        @SerializedName("countryCode")
        var countryCode: String? = null
            // Outside code can only read this; the JSON deserializer fills it.
            private set
    }
}
