/*
 * Sends a barcode's update body off the main thread and reconciles the UI with the result. On an
 * "ok" status, the response is parsed into leads on the IO dispatcher. The adapter is then
 * refreshed and the barcode is dropped from the barcode list on the main thread. Any other status,
 * or any exception, passes the barcode to reWriteBarcodeToDataBase instead.
 */
package com.prinodor.montgomery_app.ui.event_detail

import android.content.Context
import android.util.Log

import com.prinodor.montgomery_app.App
import com.prinodor.montgomery_app.api.ApiResult
import com.prinodor.montgomery_app.model.Barcode
import com.prinodor.montgomery_app.model.UpdateRequestBody
import com.prinodor.montgomery_app.ui.log_in.LogInActivity
import com.prinodor.montgomery_app.utils.Constants
import com.vptarasov.montgomery_app.R

import java.util.logging.Logger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal suspend fun reSendBarcodeInBackground(
    presenter: EventDetailPresenter,
    apiResult: ApiResult,
    requestBody: UpdateRequestBody?,
    barcode: Barcode,
    context: Context,
    showCode: String
) {
    withContext(Dispatchers.IO) {
        try {
            // A null requestBody throws here and is caught below, so it takes the same
            // reWriteBarcodeToDataBase path as a failed request.
            val response = apiResult.putNotes(requestBody!!)
            val jsonResponse = JSONObject(response.result)
            val status = jsonResponse.getString("status")
            if (status == "ok") {
                val userList = presenter.getLeadListFromJson(jsonResponse, showCode)
                Log.d("scanBarcode",status)

                // Adapter and fragment updates switch to Main because views may only be touched
                // from the UI thread.
                withContext(Dispatchers.Main) {
                    presenter.startAdapterIfSuccess(
                        jsonResponse,
                        userList,
                        showCode
                    )
                    presenter.eventDetailBarcodeFragment.notifyDeleteBarcodeAdapter(barcode)
                }
            } else withContext(Dispatchers.Main) {
                presenter.reWriteBarcodeToDataBase(barcode, context)
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                presenter.reWriteBarcodeToDataBase(barcode, context)
                Logger.getLogger(LogInActivity::class.java.name).warning("Exception in reSendBarcode()")
                presenter.view?.hideLoadingText()
                // The session-expired dialog appears only when the message equals the unauthorized
                // constant; other failures just hide the loading text.
                if (e.localizedMessage == Constants.UNAUTHORIZED_ERROR) {
                    presenter.view?.showInfoMessage(App.instance?.resources?.getString(R.string.error).toString(), App.instance?.resources?.getString(R.string.session_expired).toString())
                }
            }
        }
    }
}
