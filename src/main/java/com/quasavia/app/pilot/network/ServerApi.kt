/*
 * Declares the endpoint Retrofit implements: a GET of osm/{id}.osm that returns the unparsed body.
 */
package com.quasavia.app.pilot.network

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path

interface ServerApi {
    @GET("osm/{osm_id}.osm")
    fun getOsm(@Path("osm_id") id: String) : Call<ResponseBody>
}
