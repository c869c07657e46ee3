/*
 * Handles an alarm broadcast carrying a barcode id: loads that barcode, uploads its notes with
 * ApiResult.putNotes, then deletes it on an "ok" status or reschedules it otherwise. goAsync keeps
 * the receiver alive while a coroutine does the network call on the IO dispatcher, and the pending
 * result is finished when that coroutine completes. WorkUpdateEvent posts on EventBus mark when
 * work on a barcode starts and ends. Rescheduling stamps the attempt times, saves the barcode and
 * sets a new alarm through AlarmUtil.
 */
package com.prinodor.montgomery_app.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.prinodor.montgomery_app.api.ApiResult
import com.prinodor.montgomery_app.database.HelperFactory
import com.prinodor.montgomery_app.model.Barcode
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.apache.commons.lang3.time.DateUtils
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

class MyWorkAlarm : BroadcastReceiver() {

    /**
     * One Job is shared by every launch from this receiver, and nothing here cancels it.
     */
    private val viewModelJob = Job()
    private val viewModelScope = CoroutineScope(Dispatchers.Main + viewModelJob)

    val apiResult = ApiResult()

    override fun onReceive(context: Context, intent: Intent) {

        // -1 is the fallback when the intent has no id extra, and such intents are ignored.
        val id = intent.getIntExtra("id", -1)

        Log.e(" MyWorkAlarm", "onReceive barcode intent id=$id")

        if (id != -1) {
            val barcode = HelperFactory.helper?.getBarcodeDao()?.loadById(id)

            barcode?.let {

                // true marks the barcode as in progress before the upload begins.
                EventBus.getDefault().post(WorkUpdateEvent(it.id, true))

                // Keeps the broadcast alive until the upload has been handled
                val pendingResult = goAsync()
                // The completion handler finishes the pending broadcast whether the coroutine ends
                // normally or by an exception.
                viewModelScope.launch {
                    withContext(Dispatchers.IO) {
                        try {
                            val lead = barcode.lead

                            Log.e(" MyWorkAlarm", "onReceive barcode ${lead?.notes}")

                            // The !! throws when updateRequestBody is null, and the catch below
                            // then reschedules the barcode like any other failure.
                            val result = apiResult.putNotes(it.updateRequestBody!!)

                            // A body that is not JSON or has no "status" key also throws into the
                            // catch.
                            val json = JSONObject(result.result)
                            val statusOk = json.getString("status") == "ok"

                            if (!statusOk) {
                                Log.e(" MyWorkAlarm", "reWriteBarcodeToDataBase")
                                reWriteBarcodeToDataBase(context, barcode)

                                Log.d(" MyWorkAlarm", "onReceive status != \"ok\" ${barcode.id}")
                            } else {

                                Log.e(" MyWorkAlarm", "deleteBarcode")

                                HelperFactory.helper?.getBarcodeDao()?.deleteBarcode(barcode)

                                // false marks work on this barcode as finished, and rescheduling
                                // posts the same value.
                                EventBus.getDefault().post(WorkUpdateEvent(it.id, false))

                                Log.d(" MyWorkAlarm", "onReceive status == \"ok\" ${barcode.id}")

                            }
                        } catch (e: Exception) {
                            // Failure handling switches to Main, so the database write and alarm
                            // setup run there.
                            withContext(Dispatchers.Main) {

                                reWriteBarcodeToDataBase(context, barcode)

                                Log.e(" MyWorkAlarm", "onReceive status ERROR != \"ok\" ${barcode.id}")
                            }
                        }
                    }
                }.invokeOnCompletion { pendingResult?.finish() }
            }
        }
    }

    private fun reWriteBarcodeToDataBase(context: Context, barcode: Barcode){
        val sdf = SimpleDateFormat(Constants.DATE_FORMAT)
        val date = Date()
        val currentDate = sdf.format(date)
        // The next attempt is Constants.ADDED_TIME minutes after now, so if it were 15, an attempt
        // at 10:00 gets a next_attempt of 10:15.
        val newDate: Date = DateUtils.addMinutes(date, Constants.ADDED_TIME)
        val next_attempt = sdf.format(newDate)

        barcode.last_attempt = currentDate
        barcode.next_attempt = next_attempt

        HelperFactory.helper?.getBarcodeDao()?.writeToDB(barcode)

        // The next alarm is set only after the new attempt times are saved.
        AlarmUtil.sendIntent(context, barcode)

        EventBus.getDefault().post(WorkUpdateEvent(barcode.id, false))
    }
}
