/*
 * Builds one Retrofit client for the server at the given base URL and hands out the brand service
 * made from it. Every request goes through an OkHttp interceptor that adds the app's standard
 * headers, and Gson parses each reply into the declared type.
 */
package com.aldevex

import com.aldevex.http.HttpUtils
import com.aldevex.util.RuntimeConfigResponse
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Path

/** The Retrofit services of the app's server, sending the standard request headers. */
class NetworkModule(baseUrl: String) {

    private val retrofit = Retrofit.Builder()
        .baseUrl(baseUrl.trimEnd('/') + "/")
        .client(OkHttpClient.Builder().addInterceptor { chain ->
            val request = chain.request().newBuilder()
            // The headers are built again for each request from the current preferences, so a
            // changed setting applies from the next call on. A null header value is sent as an
            // empty string, not dropped.
            HttpUtils.buildHeaders(BaseApplication.preferences).forEach { (k, v) -> request.header(k, v ?: "") }
            chain.proceed(request.build())
        }.build())
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    /**
     * Created on first use, then reused for every later call.
     */
    private val brandService by lazy { retrofit.create(BrandService::class.java) }

    fun brandService(): BrandService = brandService
}

interface BrandService {
    /** The brand's runtime strings, keyed by string resource entry name. */
    @GET("index.php/intranet/requirements/resource/{shortCode}/android/strings")
    fun getRuntimeConfig(@Path("shortCode") shortCode: String): Call<RuntimeConfigResponse>
}
