/*
 * Builds a Retrofit implementation of ApiInterface on an OkHttp client whose interceptor attaches
 * a bearer token and logs traffic. doWork assembles the client with 10-second timeouts, no
 * redirect following and retry on connection failure, then a Retrofit instance using
 * Constants.BASE_URL, Gson conversion and a coroutine call adapter. Each request goes through
 * LoggingInterceptor, which reads the logged-in user's okta_id from App.instance at request time,
 * so a token change applies to the next call without rebuilding the client. Params carries
 * nothing; Result wraps a nullable ApiInterface.
 */
package com.prinodor.montgomery_app.api

import android.text.TextUtils
import com.google.gson.Gson
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import com.prinodor.montgomery_app.App
import com.prinodor.montgomery_app.utils.Constants
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ApiService : BaseApi<ApiService.Params, ApiService.Result>() {
    override suspend fun doWork(params: Params): ApiInterface {

        val interceptor = LoggingInterceptor()

        // With followRedirects(false), 3xx responses reach the caller as they are instead of being
        // followed.
        val client = OkHttpClient.Builder()
                .followRedirects(false)
                .readTimeout(10, TimeUnit.SECONDS)
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .addInterceptor(interceptor)
                .build()

        var retrofit = Retrofit.Builder()
                .baseUrl(Constants.BASE_URL)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(Gson()))
                .addCallAdapterFactory(CoroutineCallAdapterFactory())
                .build()

        return retrofit.create(ApiInterface::class.java)
    }

    class LoggingInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val original: Request = chain.request()

            // Request customization: add request headers
            val requestBuilder = original.newBuilder()
            // A caller-supplied Authorization header is kept; the token is added only when none is
            // present, and skipped when okta_id is null or empty.
            if (!original.headers().names().contains("Authorization")) {
                var authToken: String? = App.instance?.loginUser?.okta_id
                if (!TextUtils.isEmpty(authToken)) {
                    requestBuilder.addHeader("Authorization", "Bearer $authToken")
                }
            }
            var method: String = original.method()
            // Only PUT requests get an explicit JSON Content-Type; Locale.ROOT keeps the
            // lowercasing independent of the device locale.
            if (method.toLowerCase(Locale.ROOT) == "put")
                requestBuilder.addHeader("Content-Type", "application/json")
            val request: Request = requestBuilder.build()

            val t1 = System.nanoTime()
            // The bearer token is left out of the logged headers
            println(String.format("Sending request %s on %n%s", request.url(),
                    request.headers().newBuilder().removeAll("Authorization").build()))

            val response: Response = chain.proceed(request)
            println("Response to request...")

            // Nanoseconds divided by 1e6 give milliseconds, so a gap of 12,345,678 ns prints as
            // 12.3ms.
            val t2 = System.nanoTime()
            println(
                String.format(
                    "Received response for %s in %.1fms%n%s",
                    response.request().url(), ((t2 - t1) / 1e6), response.headers()
                )
            )
            println("Return response to request.")
            return response
        }
    }


    class Params()

    data class Result(val apiInterface: ApiInterface?)

}
