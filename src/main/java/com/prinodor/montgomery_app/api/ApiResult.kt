/*
 * Wraps each ApiInterface endpoint in a suspend method that awaits the call and returns the body
 * text in a Result. No state is kept between calls, so the methods can be called in any order.
 * getEvents differs from the rest: it sends the string built by getDeviceName as the client
 * version.
 */
package com.prinodor.montgomery_app.api

import android.os.Build
import android.util.Log
import com.prinodor.montgomery_app.model.UpdateRequestBody

/**
 * Each call builds a fresh ApiService, takes the ApiInterface from its doWork and returns the
 * whole response body as a String; errors from await() or string() are not caught here and reach
 * the caller.
 */
class ApiResult: BaseUseCase<ApiResult.Params, ApiResult.Result>() {

    class Params()

    class Result(val result: String)

    /**
     * Builds a "dev=…,os=…,app=1.1.15" string and drops the manufacturer when the model already
     * starts with it (a case-sensitive check). For example, manufacturer "Google", model "Pixel
     * 7", release "14" and SDK 34 give "dev=Google+Pixel 7,os=14(34),app=1.1.15".
     */
    fun getDeviceName(): String {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        val osVersion = Build.VERSION.RELEASE + "(" + Build.VERSION.SDK_INT + ")"
        return if (model.startsWith(manufacturer)) {
            "dev="+model+",os="+osVersion+",app=1.1.15"
        } else {
            "dev="+manufacturer + "+" + model+",os="+osVersion+",app=1.1.15"
        }
    }

    override suspend fun getEvents(client_version: String): Result {
        val api = ApiService()
        val call = api.doWork(ApiService.Params())
        // getDeviceName() goes out as the client_version query value; the client_version parameter
        // of this method is not what is sent.
        val result = call.getEventsAsync(
            getDeviceName()
        ).await().string()
        return Result(result)
    }

    override suspend fun getLogin(): Result {

        val api = ApiService()
        val call = api.doWork(ApiService.Params())
        val result = call.getLoginAsync().await().string()
        return Result(result)
    }

    override suspend fun getLogout(): Result {

        val api = ApiService()
        val call = api.doWork(ApiService.Params())
        val result = call.getLogoutAsync().await().string()
        return Result(result)
    }

    /**
     * The four strings are passed unchanged as the show_code, start, filter and order query
     * values, in that order.
     */
    override suspend fun getUsers(show_code: String, start: String, filter: String, order: String): Result {
        Log.d("ApiResult", "getUsers")
        val api = ApiService()
        val call = api.doWork(ApiService.Params())
        val result = call.getUserAsync(show_code, start, filter, order).await().string()
        return Result(result)
    }

    override suspend fun getExportXLS(show_code: String): Result {
        val api = ApiService()
        val call = api.doWork(ApiService.Params())
        val result = call.getExportXLSAsync(show_code).await().string()
        return Result(result)
    }

    override suspend fun getForgotPassword(email: String): Result {
        val api = ApiService()
        val call = api.doWork(ApiService.Params())
        val result = call.getForgotPasswordAsync(email).await().string()
        return Result(result)
    }

    override suspend fun putScans(request: UpdateRequestBody): Result {

        val api = ApiService()
        val call = api.doWork(ApiService.Params())

        val result = call.putScansAsync(request).await().string()
        return Result(result)
    }

    /**
     * The email goes into the URL path rather than the body, and the request body is sent as
     * given.
     */
    override suspend fun putFreeScans(email: String, request: UpdateRequestBody): Result {
        Log.d("ApiResult", "putFreeScans: $email")
        val api = ApiService()
        val call = api.doWork(ApiService.Params())
        val result = call.putFreeScansAsync(email, request).await().string()
        return Result(result)
    }

    /**
     * Calls the same PUT scans endpoint as putScans with the same body type, so the server sees an
     * identical request shape.
     */
    override suspend fun putNotes(request: UpdateRequestBody): Result {
        val api = ApiService()
        val call = api.doWork(ApiService.Params())

        val result = call.putNotesAsync(request).await().string()
        return Result(result)
    }

}
