/*
 * Declares the server operations as suspend functions that each return a result of type R and may
 * throw IOException; implementations decide what R holds. The put variants send an
 * UpdateRequestBody, and putFreeScans also takes an email.
 */
package com.prinodor.montgomery_app.api

import com.prinodor.montgomery_app.model.UpdateRequestBody
import java.io.IOException

abstract class BaseUseCase<in P, out R> {
    @Throws(IOException::class)
    abstract suspend fun getLogin(): R

    @Throws(IOException::class)
    abstract suspend fun getLogout(): R

    @Throws(IOException::class)
    abstract suspend fun getForgotPassword(email: String): R

    @Throws(IOException::class)
    abstract suspend fun getEvents(client_version: String): R

    @Throws(IOException::class)
    abstract suspend fun getUsers(show_code: String, start: String, filter: String, order: String): R

    @Throws(IOException::class)
    abstract suspend fun getExportXLS(show_code: String): R

    @Throws(IOException::class)
    abstract suspend fun putNotes(request: UpdateRequestBody): R

    @Throws(IOException::class)
    abstract suspend fun putScans(request: UpdateRequestBody): R

    @Throws(IOException::class)
    abstract suspend fun putFreeScans(email: String, request: UpdateRequestBody): R

}
