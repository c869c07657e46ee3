/*
 * Loads users for a show code with the given start, filter and order. It turns the JSON reply into
 * a list through getLeadListFromJson and hands both to startAdapterIfSuccess on the main thread.
 * No IO dispatcher is chosen here, so the network call runs on the caller's dispatcher.
 */
package com.prinodor.montgomery_app.ui.event_detail

import com.prinodor.montgomery_app.App
import com.prinodor.montgomery_app.api.ApiResult
import com.prinodor.montgomery_app.ui.log_in.LogInActivity
import com.prinodor.montgomery_app.utils.Constants
import com.vptarasov.montgomery_app.R
import java.util.logging.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun EventDetailPresenter.fetchUsers(
    apiResult: ApiResult,
    showCode: String,
    start: String,
    filter: String,
    order: String,
) {
    try {
        val result = apiResult.getUsers(showCode, start, filter, order)
        val jsObject = JSONObject(result.result)
        // The adapter step gets both the raw object and the parsed list. A parse error here skips
        // that step entirely.
        val userList = getLeadListFromJson(jsObject, showCode)
        withContext(Dispatchers.Main) {
            startAdapterIfSuccess(jsObject, userList, showCode)
        }
    } catch (e: Exception) {
        Logger.getLogger(LogInActivity::class.java.name).warning("Exception in loadUsers()")
        // Only the unauthorized message gets a dialog. Other errors are only logged.
        if (e.localizedMessage == Constants.UNAUTHORIZED_ERROR) {
            withContext(Dispatchers.Main) {
                view?.showInfoMessage(
                    App.instance?.resources?.getString(R.string.error).toString(),
                    App.instance?.resources?.getString(R.string.session_expired).toString()
                )
            }
            Logger.getLogger(LogInActivity::class.java.name)
                .warning("Exception in loadEvents() repeatedly " + e.localizedMessage)
        }
        // This runs for every caught error, unauthorized or not, so the loading text is hidden
        // after any failure.
        withContext(Dispatchers.Main) {
            view?.hideLoadingText()
        }
    }
}
