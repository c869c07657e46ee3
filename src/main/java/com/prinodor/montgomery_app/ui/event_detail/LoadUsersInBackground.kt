package com.prinodor.montgomery_app.ui.event_detail

import com.prinodor.montgomery_app.api.ApiResult

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Switches fetchUsers to the IO dispatcher; the caller suspends until it completes.
 */
internal suspend fun loadUsersInBackground(presenter: EventDetailPresenter, apiResult: ApiResult, showCode: String, start: String, filter: String, order: String) {
    withContext(Dispatchers.IO) {
        presenter.fetchUsers(apiResult,showCode,start,filter,order)
    }
}
