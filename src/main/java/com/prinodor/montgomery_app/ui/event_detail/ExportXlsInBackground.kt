/*
 * Requests an XLS export for a show code on the IO dispatcher and reads the "status" field of the
 * JSON reply. It passes that status to handleExportStatus on the main thread. Any exception
 * instead hides the progress bar and shows an error dialog.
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

internal suspend fun EventDetailPresenter.exportXlsInBackground(
    apiResult: ApiResult,
    showCode: String,
) = withContext(Dispatchers.IO) {
    try {
        // A network or JSON error lands in the catch below.
        val result = apiResult.getExportXLS(showCode)
        val jsObject = JSONObject(result.result)
        // A reply without a "status" key also throws here, so it is handled like any other
        // failure.
        val status = jsObject.getString("status")

        // View work has to run on Main, so the presenter is handed over only after this switch.
        withContext(Dispatchers.Main) {
            handleExportStatus(status, this@exportXlsInBackground)
        }
    } catch (e: Exception) {
        // The catch is still on IO, so it switches to Main before it touches view.
        withContext(Dispatchers.Main) {
            Logger.getLogger(LogInActivity::class.java.name).warning("Exception in exportXLS()")
            view?.hideProgressBar()
            // Only a message equal to Constants.UNAUTHORIZED_ERROR is shown as an expired session.
            // Every other failure gets the generic unexpected-error text.
            if (e.localizedMessage == Constants.UNAUTHORIZED_ERROR) {
                view?.showInfoMessage(
                    App.instance?.resources?.getString(R.string.error).toString(),
                    App.instance?.resources?.getString(R.string.session_expired).toString()
                )
            } else view?.showInfoMessage(
                App.instance?.getString(R.string.message).toString(),
                App.instance?.getString(R.string.unexpected_error).toString()
            )
        }
    }
}
