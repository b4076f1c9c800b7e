/*
 * Builds one Retrofit client at construction and exposes an asynchronous fetch of raw OSM
 * responses.
 */
package com.quasavia.app.pilot.network

import okhttp3.ResponseBody
import retrofit2.Callback
import retrofit2.Retrofit

class RestApi {
    private val serverApi: ServerApi

    init {
        val retrofit = Retrofit.Builder()
            .baseUrl("https://demo.example")
            .build()

        serverApi = retrofit.create(ServerApi::class.java)
    }

    fun loadOSM(id: String, callback: Callback<ResponseBody>) {
        val call = serverApi.getOsm(id)
        // Returns immediately; the response or the failure arrives only through the callback.
        call.enqueue(callback)
    }
}
