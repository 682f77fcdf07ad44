/*
 * create wraps any base URL in a Gson-converting Retrofit instance, and createXtreamApi turns that
 * instance into the panel interface; both reuse the single timeout-configured client.
 */
package com.example.youdex.api

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/**
 * Builds Retrofit clients: the app's backend and Xtream Codes panels share one OkHttp client.
 */
object ApiClient {
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    fun create(baseUrl: String): Retrofit = Retrofit.Builder()
        .baseUrl(if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/")
        .client(httpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    fun createXtreamApi(baseUrl: String): XtreamApiService = create(baseUrl).create(XtreamApiService::class.java)
}
