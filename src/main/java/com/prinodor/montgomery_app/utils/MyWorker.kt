/*
 * A WorkManager worker that sends every locally stored barcode's update request to the server.
 * doWork loads all stored barcodes, starts an asynchronous send for each and returns retry while
 * any remain. Each send posts a WorkUpdateEvent with true first and false when it ends. An "ok"
 * status deletes the barcode; any other status or an exception stamps attempt times and writes it
 * back.
 */
package com.prinodor.montgomery_app.utils

import android.content.Context
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.prinodor.montgomery_app.api.ApiResult
import com.prinodor.montgomery_app.database.HelperFactory
import com.prinodor.montgomery_app.model.Barcode
import com.prinodor.montgomery_app.ui.log_in.LogInActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.logging.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.apache.commons.lang3.time.DateUtils
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

class MyWorker(appContext: Context, workerParams: WorkerParameters): Worker(appContext, workerParams) {

    /**
     * Parent job of every send coroutine; nothing here cancels it, so sends can outlive doWork's
     * return.
     */
    private val viewModelJob = Job()
    /**
     * Coroutines start on the main dispatcher and switch to IO for network and database work.
     */
    private val viewModelScope = CoroutineScope(Dispatchers.Main + viewModelJob)
    val apiResult = ApiResult()

    override fun doWork(): Result {
        try {
            // A null helper or DAO makes the !! below throw, which the catch turns into
            // Result.failure().
            var barcodes = HelperFactory.getHelper()?.getBarcodeDao()?.loadAll()

            // Stored barcodes are sent asynchronously; retry until none are left
            if (barcodes!!.isNotEmpty()) {
                Log.d("MyWorker` request", "MyWorker` request ${barcodes.size}")
                for (barcode in barcodes) {
                    sendBarcodeFromWorker(barcode, apiResult)
                    Log.d("MyWorker` request", "MyWorker` barcode id = ${barcode.id}")
                }
                // Returned right after launching and before any send finishes, so the results only
                // show on a later run.
                return Result.retry()
            } else {
                Log.d("MyWorker` request", "Result.success()")
                return Result.success()
            }

        } catch (e: Exception) {
            return Result.failure()
        }
    }


    private fun sendBarcodeFromWorker(barcode: Barcode, apiResult: ApiResult) {
        EventBus.getDefault().post(WorkUpdateEvent(barcode.id,true))

        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                try {
                    val response =
                        apiResult.putNotes(barcode.updateRequestBody!!)

                    // Unparsable JSON or a missing "status" throws here and takes the rewrite path.
                    val json = JSONObject(response.result)
                    val status = json.getString("status")
                    Log.d("sendBarcodeFromWorker", "status=$status")

                    if (status != "ok") {
                        reWriteBarcodeToDataBase(barcode)
                    } else {
                        HelperFactory.getHelper()?.getBarcodeDao()?.deleteBarcode(barcode)
                        EventBus.getDefault().post(WorkUpdateEvent(barcode.id,false))
                    }

                } catch (e: Exception) {
                    // The rewrite after an exception runs on the main thread, while the rewrite
                    // for a non-ok status runs on IO.
                    withContext(Dispatchers.Main) {
                        reWriteBarcodeToDataBase(barcode)
                        Logger.getLogger(LogInActivity::class.java.name)
                            .warning("Exception in sendBarcodeFromWorker()")
                    }
                }
            }
        }

    }

    // Keeps the barcode stored and schedules the next attempt in 10 minutes
    private fun reWriteBarcodeToDataBase(barcode: Barcode) {
        // Both timestamps use this format, and the next attempt is the current time plus
        // Constants.ADDED_TIME minutes.
        val sdf = SimpleDateFormat(Constants.DATE_FORMAT)
        val currDate = Date()
        val next_try = DateUtils.addMinutes(currDate, Constants.ADDED_TIME)
        val last_attempt = sdf.format(currDate)
        val next_attempt = sdf.format(next_try)
        barcode.last_attempt = last_attempt
        barcode.next_attempt = next_attempt
        HelperFactory.getHelper()?.getBarcodeDao()?.writeToDB(barcode)
        EventBus.getDefault().post(WorkUpdateEvent(barcode.id, false))
    }

}
