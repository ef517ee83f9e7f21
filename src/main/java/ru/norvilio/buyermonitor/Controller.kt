/*
 * Builds the NorvilioApi Retrofit client against Constants.SERVERADDRESS, with a lenient Gson
 * converter, a 10 s connect timeout and 30 s read and write timeouts.
 */
package ru.norvilio.buyermonitor

import com.google.gson.GsonBuilder
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

object Controller {

    @JvmStatic
    val api: NorvilioApi
        get() {

            // The getter has no backing field, so each read of api builds a new OkHttpClient, Gson
            // and Retrofit; MainActivity reads it once in onCreate and keeps the result.
            val okHttpClient = OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build()

            val gson = GsonBuilder()
                .setLenient()
                .create()

            val retrofit = Retrofit.Builder()
                .client(okHttpClient)
                .baseUrl(Constants.SERVERADDRESS)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()

            return retrofit.create(NorvilioApi::class.java)
        }

}
