/*
 * Turns a profile edit into a stored, scheduled record. saveChanges writes a Barcode holding the
 * update request, lead and show code, then sends the view back to event detail. The record's scan
 * and last-attempt times are set to now, and its next attempt comes a few seconds later. AlarmUtil
 * then schedules a broadcast for that time. addNotes only passes the notes to the view.
 */
package com.prinodor.montgomery_app.ui.user_profile

import android.content.Context
import android.util.Log
import com.prinodor.montgomery_app.api.ApiResult
import com.prinodor.montgomery_app.database.HelperFactory
import com.prinodor.montgomery_app.model.Barcode
import com.prinodor.montgomery_app.model.Lead
import com.prinodor.montgomery_app.model.UpdateRequestBody
import com.prinodor.montgomery_app.ui.BasePresenter
import com.prinodor.montgomery_app.utils.AlarmUtil
import com.prinodor.montgomery_app.utils.Constants
import org.apache.commons.lang3.time.DateUtils
import java.sql.SQLException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date

class UserProfilePresenter : BasePresenter<UserProfileContract.View>(), UserProfileContract.Presenter {

    @Throws(SQLException::class, ParseException::class)
    override fun saveChanges(requestBody: UpdateRequestBody, showCode: String, apiResult: ApiResult, context: Context, lead: Lead) {
        Log.d("UserProfilePresenter", "saveChanges:writeBarcodeToDataBase")
        // The write runs first, so if it throws, the view is not told to navigate.
        writeBarcodeToDataBase(requestBody, showCode, context,lead)

        Log.d("UserProfilePresenter", "go back to Leads list")
        // If no view is attached, the call is skipped.
        view?.showEventDetailActivity(true)
    }

    override fun addNotes(notes: String) {
        view?.startEditNotes(notes)
    }

    @Throws(SQLException::class, ParseException::class)
    override fun writeBarcodeToDataBase(requestBody: UpdateRequestBody, show_code: String, context: Context, lead: Lead) {
        val scanRes = Barcode()

        // AlarmUtil parses next_attempt with the same Constants.DATE_FORMAT, so both sides must
        // keep this pattern.
        val sdf = SimpleDateFormat(Constants.DATE_FORMAT)
        val c = Date()
        val currentDate = sdf.format(c)
        // With ADDED_TIME_FOR_NOTES at 1, a write at 10:15:30 gets a next attempt of 10:15:31; the
        // pattern keeps seconds.
        val nextAttempt = sdf.format(DateUtils.addSeconds(c, Constants.ADDED_TIME_FOR_NOTES))
        scanRes.scanned_date = currentDate
        scanRes.last_attempt = currentDate
        scanRes.next_attempt = nextAttempt
        scanRes.show_code = show_code
        scanRes.updateRequestBody = requestBody
        scanRes.lead = lead
        // Each ?. skips the write when the helper or DAO is null.
        HelperFactory.getHelper()?.getBarcodeDao()?.writeToDB(scanRes)
        Log.d("UserProfilePresenter:writeBarcodeToDataBase:", scanRes.toString())
        // lead was just set from a non-null parameter, so !! does not throw here.
        Log.d("UserProfilePresenter:writeBarcodeToDataBase:", scanRes.lead!!.barcode)
        Log.d("UserProfilePresenter:writeBarcodeToDataBase:", scanRes.lead!!.notes)

        // sendIntent reads scanRes.id and next_attempt, so it must follow the assignments above.
        AlarmUtil.sendIntent(context, scanRes)
    }
}
