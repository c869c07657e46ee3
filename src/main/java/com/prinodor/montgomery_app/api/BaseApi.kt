/*
 * Declares the single suspend step that turns parameters of type P into an ApiInterface.
 */
package com.prinodor.montgomery_app.api

abstract class BaseApi<in P, out R> {
    abstract suspend fun doWork(params: P): ApiInterface
}
