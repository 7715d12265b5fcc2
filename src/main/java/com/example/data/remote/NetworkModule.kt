/*
 * Builds one shared OkHttp/Retrofit stack when the object is first used and exposes it as
 * `apiService`. Each request first passes `authInterceptor`, which adds the bearer token and any
 * pending mPIN. It then passes `expiredInterceptor`, which raises SessionExpired on an
 * authenticated GET that gets 401.
 */
package com.example.data.remote

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

object NetworkModule {
    // Bearer token attached to every request while set
    @Volatile
    var authToken: String? = null

    // The system property digitoll.backend.url points the app at another server (a local one).
    private val BASE_URL = System.getProperty("digitoll.backend.url") ?: "https://backend.example/api/"

    private val moshi = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()

    /**
     * This interceptor is added first, so the request it forwards, with Authorization, is what
     * `expiredInterceptor` inspects.
     */
    private val authInterceptor = Interceptor { chain ->
        val original = chain.request()
        // The volatile token is read once, so the blank check and the header use the same value.
        val tok = authToken
        val request = if (!tok.isNullOrBlank()) {
            val b = original.newBuilder()
                .header("Authorization", "Bearer $tok")

            // `PinSession` is only consulted with a token; without one, the pin stays pending
            // until it expires or a later authenticated call takes it.
            val mPin = PinSession.take(original.url.encodedPath, original.method)
            if (mPin != null) {
                b.header("X-MPIN", mPin)
            }
            b.build()
        } else {
            original
        }
        chain.proceed(request)
    }

    private val expiredInterceptor = Interceptor { chain ->
        val req = chain.request()
        val res = chain.proceed(req)
        // A 401 on a POST, or on a request without a token, leaves the flag unchanged.
        if (res.code == 401 && req.method == "GET" &&
            req.header("Authorization") != null) {
            SessionExpired.flag.value = true
        }
        res
    }

    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(40, TimeUnit.SECONDS)
        .writeTimeout(40, TimeUnit.SECONDS)
        .addInterceptor(authInterceptor)
        .addInterceptor(expiredInterceptor)
        .build()

    private val retrofit = Retrofit.Builder()
        .baseUrl(BASE_URL)
        .client(okHttpClient)
        .addConverterFactory(MoshiConverterFactory.create(moshi))
        .build()

    val apiService: DigiTollApiService = retrofit.create(DigiTollApiService::class.java)
}
