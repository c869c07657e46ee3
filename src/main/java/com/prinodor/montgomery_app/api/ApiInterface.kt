/*
 * Declares the Retrofit endpoints the app calls, each returning a Deferred<ResponseBody> that
 * callers await to read the raw body. Only getEventsAsync, getLoginAsync and getLogoutAsync take
 * no show or email value. Two PUT methods share the scans path with the same body type.
 */
package com.prinodor.montgomery_app.api

import com.prinodor.montgomery_app.model.UpdateRequestBody
import kotlinx.coroutines.Deferred
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface ApiInterface {

    @GET("user")
    fun getEventsAsync(@Query("client_version") show_code: String): Deferred<ResponseBody>

    @GET("login")
    fun getLoginAsync(): Deferred<ResponseBody>

    @GET("logout")
    fun getLogoutAsync(): Deferred<ResponseBody>

    @GET("scans")
    fun getUserAsync(@Query("show_code") show_code: String, @Query("start") start: String, @Query("filter") filter: String, @Query("order") order: String): Deferred<ResponseBody>

    @GET("export")
    fun getExportXLSAsync(@Query("show_code") show_code: String): Deferred<ResponseBody>

    @GET("forgot_password")
    fun getForgotPasswordAsync(@Query("email") email: String): Deferred<ResponseBody>

    @PUT("scans")
    fun putScansAsync(@Body request: UpdateRequestBody): Deferred<ResponseBody>

    @PUT("freescans/{e}")
    fun putFreeScansAsync(@Path("e", encoded = false) email: String, @Body request: UpdateRequestBody): Deferred<ResponseBody>

    @PUT("scans")
    fun putNotesAsync(@Body request: UpdateRequestBody): Deferred<ResponseBody>
}
