package com.prinodor.montgomery_app.ui.event_detail

import android.content.Context
import android.util.Log
import com.prinodor.montgomery_app.App
import com.prinodor.montgomery_app.api.ApiResult
import com.prinodor.montgomery_app.model.UpdateRequestBody
import com.prinodor.montgomery_app.ui.log_in.LogInActivity
import com.prinodor.montgomery_app.utils.BarcodeValidationUtil
import com.prinodor.montgomery_app.utils.Constants
import com.prinodor.montgomery_app.utils.DialogUtil
import com.vptarasov.montgomery_app.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.logging.Logger

suspend fun scanBarcodeTask(
    presenter: EventDetailPresenter,
    api: ApiResult,
    requestBody: UpdateRequestBody,
    showCode: String,
    context: Context
) {
    withContext(Dispatchers.IO) {
        try {
            // A failed request, like a missing "status" field, lands in the catch block, so the
            // code is then stored locally.
            val result = api.putNotes(requestBody).result
            val json = JSONObject(result)
            val status = json.getString("status")
            // Any status other than "ok" treats the scan as a Code128 barcode rather than a QR
            // lead. Storing and warning touch views, so they run on the main thread.
            if (status != "ok") withContext(Dispatchers.Main) {
                Log.d("scanBarcode:Code128", requestBody.barcode)
                if (BarcodeValidationUtil.isValid(requestBody.barcode)) {
                    presenter.writeBarcodeToDataBase(requestBody, showCode, context)
                } else {
                    val message = App.instance?.getString(R.string.bad_code128_barcode)!!
                        .replace("[text]", requestBody.barcode)
                    DialogUtil.showSimpleDialogMessage(context, "Warning", message)
                    // The barcode is written even when validation fails. The dialog only warns,
                    // with "[text]" replaced by the scanned value.
                    presenter.writeBarcodeToDataBase(requestBody, showCode, context)
                }
            } else {
                val leadList = presenter.getLeadListFromJson(json, showCode)
                Log.d("scanBarcode:QR", status)
                // scanBarcodeResult runs on the main thread.
                withContext(Dispatchers.Main) {
                    scanBarcodeResult(presenter, json, leadList, showCode)
                }
            }
        } catch (e: Exception) {
            // On failure the scanned code is still stored locally as a Code128 barcode
            withContext(Dispatchers.Main) {
                Log.d("scanBarcode:Code128", requestBody.barcode)
                if (BarcodeValidationUtil.isValid(requestBody.barcode)) {
                    presenter.writeBarcodeToDataBase(requestBody, showCode, context)
                } else {
                    val message = App.instance?.getString(R.string.bad_code128_barcode)!!
                        .replace("[text]", requestBody.barcode)
                    DialogUtil.showSimpleDialogMessage(context, "Warning", message)
                    presenter.writeBarcodeToDataBase(requestBody, showCode, context)
                }
                Logger.getLogger(LogInActivity::class.java.name)
                    .warning("Exception in scanBarcode()")
                presenter.view?.hideLoadingText()
                // The session-expired message appears only when the exception text matches
                // this string exactly. Other failures just hide the loading text.
                if (e.localizedMessage == Constants.UNAUTHORIZED_ERROR) {
                    presenter.view?.showInfoMessage(
                        App.instance?.resources?.getString(R.string.error).toString(),
                        App.instance?.resources?.getString(R.string.session_expired).toString()
                    )
                }
            }
        }
    }
}
