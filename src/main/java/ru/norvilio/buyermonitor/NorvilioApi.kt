/*
 * Two Retrofit suspend calls put the id into the URL path and return the full Response, so callers
 * must check the status.
 */
package ru.norvilio.buyermonitor

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Path

interface NorvilioApi {

    @GET("shop/reclama/{id}")
    suspend fun getReclama(@Path("id") id: String): Response<ArrayList<String>>

    @GET("shop/banners/{id}")
    suspend fun getBanner(@Path("id") id: String): Response<ArrayList<String>>
}
