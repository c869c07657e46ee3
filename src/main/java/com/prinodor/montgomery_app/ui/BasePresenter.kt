/*
 * Holds the attached view and a main-dispatcher coroutine scope for presenter subclasses.
 */
package com.prinodor.montgomery_app.ui

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

abstract class BasePresenter<T> : AppContract.Presenter<T> {

    /**
     * This is null until attach runs, and only attach can set it.
     */
    var view: T? = null
        private set

    /**
     * This is the parent of viewModelScope, so cancelling it ends every coroutine launched there.
     */
    private val viewModelJob: CompletableJob = Job()

    val viewModelScope = CoroutineScope(Dispatchers.Main + viewModelJob)

    override fun attach(view: T) {
        this.view = view
    }
}
